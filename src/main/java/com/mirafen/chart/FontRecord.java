package com.mirafen.chart;

import com.mirafen.textlayout.ChartFont;

/**
 * The font part of a snapshot: the font written into it and which of its attributes were set.
 */
public class FontRecord
{
    /** Attribute bits: the colour, the height, anything else of the font. */
    public static final int COLOR = 1;
    public static final int HEIGHT = 2;
    public static final int FACE = 4;

    private ChartFont font;
    private int mask;
    private boolean enabled = true;

    public boolean isPresent()
    {
        return enabled && font != null;
    }

    public boolean has(int attribute)
    {
        return isPresent() && (mask & attribute) != 0;
    }

    /** Copies the font written into target. */
    public void read(ChartFont target)
    {
        if (font != null)
            target.assign(font);
    }

    /** Keeps a copy of the font with all its attributes. */
    public void write(ChartFont source)
    {
        font = new ChartFont();
        font.assign(source);
        mask = COLOR | HEIGHT | FACE;
    }

    public ChartFont getFont()
    {
        return font;
    }

    /** A disabled record is left out when the snapshot is applied. */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void clear()
    {
        font = null;
        mask = 0;
    }
}
