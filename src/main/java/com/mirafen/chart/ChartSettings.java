package com.mirafen.chart;

import com.mirafen.collation.NumberFormat;
import com.mirafen.textlayout.ChartFont;

/**
 * What the text elements of a chart share: the fonts in use, each kept once, and the default
 * number format.
 */
public class ChartSettings
{
    private final java.util.HashMap fonts = new java.util.HashMap();
    private NumberFormat defaultFormat = new NumberFormat(0, false);

    /**
     * The font equal to the given one that the chart already uses, or the given one, which is
     * then kept for the next requests.
     */
    public ChartFont intern(ChartFont font)
    {
        if (font == null)
            return null;
        ChartFont known = (ChartFont) fonts.get(font);
        if (known == null)
        {
            fonts.put(font, font);
            known = font;
        }
        known.addReference();
        return known;
    }

    public NumberFormat getDefaultFormat()
    {
        return defaultFormat;
    }

    public int getFontCount()
    {
        return fonts.size();
    }
}
