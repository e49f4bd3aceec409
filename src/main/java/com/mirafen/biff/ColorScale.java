/*
 * Builds the default color stops for a color-scale conditional format as a list of ColorValue
 * entries drawn from two fixed palettes. The constructor starts with two stops, and setColorCount
 * rebuilds the list in place.
 */
package com.mirafen.biff;

import java.awt.Color;
import java.util.ArrayList;

/**
 * holds the array of colors for color scale conditional format.
 */

public class ColorScale
{
    private static Color[] twoColorPalette = { new Color(255, 113, 40), new Color(255, 239, 156) };
    private static Color[] threeColorPalette = { new Color(248, 105, 107), new Color(255, 235, 132), new Color(99, 190, 123) };

    private ArrayList entries = new ArrayList(3);

    public ColorScale()
    {
        setColorCount(2);
    }

    public void setColorCount(int f)
    {
        fillEntries(f);
    }

    private void fillEntries(int f)
    {
        entries.clear();
        // Any count other than 2 picks the three-color palette, but only 3 adds the middle stop: f
        // = 4 gives two stops colored curColor[0] and curColor[1] of the three-color palette.
        Color[] curColor = (f == 2) ? twoColorPalette : threeColorPalette;
        int c = 0;
        entries.add(new ColorValue(1, "0", curColor[c++]));
        if (f == 3)
        {
            entries.add(new ColorValue(5, "50", curColor[c++]));
        }
        entries.add(new ColorValue(2, "0", curColor[c++]));
    }

    public ArrayList getEntries()
    {
        // Returns the live list, so a later setColorCount changes what callers already hold.
        return entries;

    }

}
