/*
 * Reads the colour scheme of a theme element into a table keyed both by an upper-case name and by
 * the scheme's short tag, then serves lookups by palette index or by key. parse must run first:
 * until it stores at least one colour, getColor returns black for every index, and getNamedColor
 * returns black for any key. Each scheme colour is taken from its system-colour child if present,
 * otherwise from its hex RGB child. tx1 and tx2 are added as copies of dk1 and dk2.
 */
package com.mirafen.biff;

import com.mirafen.cursors.SheetComponent;

import java.awt.Color;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Utility class to parse globally defined color schemas in xlsx files
 * (Order given in schemeNames array).
 * Applications can use getColor to get the scheme color for a palette index.
 */

public class ThemeColors
{
    /**
     * Position is the palette index getColor uses: 0 is LIGHT_1, 1 DARK_1, 4 through 9 the
     * accents, 10 and 11 the hyperlink colours.
     */
    String[] schemeNames = new String[] {
        "LIGHT_1",
        "DARK_1",
        "LIGHT_2",
        "DARK_2",
        "ACCENT_1",
        "ACCENT_2",
        "ACCENT_3",
        "ACCENT_4",
        "ACCENT_5",
        "ACCENT_6",
        "HYPERLINK",
        "FOLLOWED_HYPERLINK",
        "LIGHT_1",
        "LIGHT_2"
    };

    /**
     * Holds each scheme colour twice, for example DARK_1 and dk1 map to the same Color, plus the
     * tx1 and tx2 aliases.
     */
    Hashtable colors = new Hashtable();

    String schemeName;
    String clrSchemeName;
    ThemeColors()
    {

    }

    /**
     * A null theme returns at once, leaving the table empty so later lookups fall back to black.
     */
    void parse (Element xTheme)
    {
        if (xTheme == null)
            return;
        // Both scheme names stay null when their name attributes are absent.
        if (com.mirafen.xml.DomUtil.hasAttribute(xTheme, "name"))
            schemeName = com.mirafen.xml.DomUtil.getAttribute(xTheme, "name");

        Element xThemeElements = com.mirafen.xml.DomUtil.getChild (xTheme, "a:themeElements");
        Element xClrScheme = com.mirafen.xml.DomUtil.getChild (xThemeElements, "a:clrScheme");

        if (com.mirafen.xml.DomUtil.hasAttribute(xClrScheme, "name"))
        {
            clrSchemeName = com.mirafen.xml.DomUtil.getAttribute (xClrScheme, "name");
        }


        Element xDark1 = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:dk1");
        // Each colour child is optional; a missing one adds neither key, so getColor later returns
        // null for that index.
        if (xDark1 != null)
        {
            Color clrDark1 = parseColor (xDark1);
            colors.put("DARK_1", clrDark1);
            colors.put("dk1", clrDark1);
        }

        Element xLight1 = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:lt1");
        if (xLight1 != null)
        {
            Color clrLight1 = parseColor (xLight1);
            colors.put("LIGHT_1", parseColor (xLight1));
            colors.put("lt1", parseColor (xLight1));
        }

        Element xDark2 = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:dk2");
        if (xDark2 != null)
        {
            Color clrDark2 = parseColor (xDark2);
            colors.put("DARK_2", clrDark2);
            colors.put("dk2", clrDark2);
        }

        Element xLight2 = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:lt2");
        if (xLight2 != null)
        {
            Color clrLight2 = parseColor(xLight2);
            colors.put("LIGHT_2", clrLight2);
            colors.put("lt2", clrLight2);
        }

        Element xAccent1 = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:accent1");
        if (xAccent1 != null)
        {
            Color clrAccent1 = parseColor(xAccent1);
            colors.put("ACCENT_1", clrAccent1);
            colors.put("accent1", clrAccent1);
        }

        Element xAccent2 = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:accent2");
        if (xAccent2 != null)
        {
            Color clrAccent2 = parseColor(xAccent2);
            colors.put("ACCENT_2", clrAccent2);
            colors.put("accent2", clrAccent2);
        }

        Element xAccent3 = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:accent3");
        if (xAccent3 != null)
        {
            Color clrAccent3 = parseColor(xAccent3);
            colors.put("ACCENT_3", clrAccent3);
            colors.put("accent3", clrAccent3);
        }

        Element xAccent4 = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:accent4");
        if (xAccent4 != null)
        {
            Color clrAccent4 = parseColor(xAccent4);
            colors.put("ACCENT_4", clrAccent4);
            colors.put("accent4", clrAccent4);
        }

        Element xAccent5 = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:accent5");
        if (xAccent5 != null)
        {
            Color clrAccent5 = parseColor(xAccent5);
            colors.put("ACCENT_5", clrAccent5);
            colors.put("accent5", clrAccent5);
        }

        Element xAccent6 = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:accent6");
        if (xAccent6 != null)
        {
            Color clrAccent6 = parseColor(xAccent6);
            colors.put("ACCENT_6", clrAccent6);
            colors.put("accent6", clrAccent6);
        }

        Element xHyperlink = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:hlink");
        if (xHyperlink != null)
        {
            Color clrHyperlink = parseColor(xHyperlink);
            colors.put("HYPERLINK", clrHyperlink);
            colors.put("hlink", clrHyperlink);
        }

        Element xFolHyperlink = com.mirafen.xml.DomUtil.getChild (xClrScheme, "a:folHlink");
        if (xFolHyperlink != null)
        {
            Color clrFolHyperlink = parseColor(xFolHyperlink);
            colors.put("FOLLOWED_HYPERLINK", clrFolHyperlink);
            colors.put("folHlink", clrFolHyperlink);
        }

        // Extend the collection by mapping styles to certain element types.
        colors.put("tx1", getNamedColor("dk1"));
        // Both aliases go through getNamedColor, so a scheme lacking dk1 or dk2 stores black for
        // tx1 or tx2.
        colors.put("tx2", getNamedColor("dk2"));

    }

    /**
     * A sysClr child wins over srgbClr: window gives white, windowText black, any other system
     * value SheetComponent.fieldColor. An srgbClr value is read as base 16, so FF0000 gives red
     * 255 with green and blue 0. With neither child the result is null.
     */
    private Color parseColor( Element xColorElement)
    {
        // Preferentially look for the system color definitions
        Element xSysClr = com.mirafen.xml.DomUtil.getChild (xColorElement, "a:sysClr");
        if (xSysClr != null)
        {
            String val = com.mirafen.xml.DomUtil.getAttribute(xSysClr, "val");
            if (val.equalsIgnoreCase("window"))
                return new Color(0xFFFFFF);
            else if (val.equalsIgnoreCase("windowText"))
                return new Color(0);
            else  // Other system colors fall back to a default
                return SheetComponent.fieldColor;
        }
        else // Look for standard RGB space
        {
            Element xRGB = com.mirafen.xml.DomUtil.getChild (xColorElement, "a:srgbClr");
            if (xRGB != null)
            {
                String hex = com.mirafen.xml.DomUtil.getAttribute(xRGB, "val");
                long rgb = Long.parseLong(hex, 16);
                return new Color( (int) rgb);
            }
        }
        return null;
    }

    /**
     * Checks run in order: an empty table gives black, an index above 11 gives white, and any
     * other index is looked up by name, so 4 returns ACCENT_1 and an absent colour returns null. A
     * negative index throws ArrayIndexOutOfBoundsException.
     */
    public Color getColor( int paletteIndex )
    {
        if (colors.size() == 0)
            return Color.BLACK;
        else if (paletteIndex > 0x0b)
            return Color.WHITE;
        else
            return (Color)colors.get(schemeNames[paletteIndex]);      // Map the palette index to a name.
    }

    /**
     * Unknown keys return black, including case mismatches, since Hashtable keys are
     * case-sensitive.
     */
    public Color getNamedColor( String name)
    {
        Color named = (Color) colors.get(name);
        return named != null ? named : Color.BLACK;

    }

}
