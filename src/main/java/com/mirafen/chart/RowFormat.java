package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.FillFormat;

/**
 * Area format of a chart part: automatic, none, or a pattern in a foreground and a background
 * colour (RGB, -1 for the automatic colour), optionally inverted for negative values, and the
 * properties of a gradient or picture fill read from the file.
 */
public class RowFormat extends AbstractArray
{
    /** Pattern codes: 0 none, 1 solid, 2 and up hatch patterns. */
    public static final short PATTERN_NONE = 0;
    public static final short PATTERN_SOLID = 1;

    private boolean auto = true;
    private short pattern = PATTERN_SOLID;
    private int foreground = -1;
    private int background = -1;
    private boolean invertNegative;
    private int style;
    private FillFormat fillProperties;

    public RowFormat()
    {
    }

    protected RowFormat(RowFormat source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        copyFrom((RowFormat) value);
        super.copyFrom(value, info);
    }

    public void copyFrom(RowFormat other)
    {
        auto = other.auto;
        pattern = other.pattern;
        foreground = other.foreground;
        background = other.background;
        invertNegative = other.invertNegative;
        style = other.style;
        fillProperties = other.fillProperties;
    }

    public boolean isAuto()
    {
        return auto;
    }

    /** A part with no fill shows what lies behind it. */
    public boolean isVisible()
    {
        return auto || pattern != PATTERN_NONE;
    }

    public boolean isDefault()
    {
        return auto && !invertNegative && fillProperties == null;
    }

    public boolean isInvertNegative()
    {
        return invertNegative;
    }

    public int getForeground()
    {
        return foreground;
    }

    public int getBackground()
    {
        return background;
    }

    public short getPattern()
    {
        return pattern;
    }

    public int getStyle()
    {
        return style;
    }

    public boolean hasGradient()
    {
        return fillProperties != null;
    }

    /**
     * The gradient or picture fill, null for a plain fill.
     */
    public FillFormat getFill()
    {
        return fillProperties;
    }

    /**
     * The fill of the point or series with the given format index: the gradient when there is
     * one, else a plain fill whose style is the RGB colour of this format, or for an automatic
     * format the default colour of the index.
     */
    public FillFormat getFill(int formatIndex)
    {
        if (fillProperties != null)
            return fillProperties;
        int color = auto || foreground == -1 ? ColorTable.defaultSeriesColor(formatIndex) : foreground;
        return new FillFormat(isVisible(), true, color);
    }

    /**
     * The fill properties that a fill record is read into; created on first use.
     */
    public FillFormat getFillProperties()
    {
        if (fillProperties == null)
            fillProperties = new FillFormat();
        auto = false;
        return fillProperties;
    }

    public void resetProperties()
    {
        fillProperties = null;
    }

    public void setAuto()
    {
        auto = true;
        pattern = PATTERN_SOLID;
        foreground = -1;
        background = -1;
    }

    public void setNone()
    {
        auto = false;
        pattern = PATTERN_NONE;
    }

    /**
     * A solid fill in the given colours.
     */
    public void setColors(int foreground, int background)
    {
        auto = false;
        pattern = PATTERN_SOLID;
        this.foreground = foreground;
        this.background = background;
    }

    public void setInvertNegative(boolean invertNegative)
    {
        this.invertNegative = invertNegative;
    }

    /**
     * A standard style: the style code and the palette index of its colour.
     */
    public void setStyle(int style, int colorIndex)
    {
        auto = false;
        pattern = PATTERN_SOLID;
        this.style = style;
        foreground = ColorTable.defaultColor(colorIndex);
    }

    public void reset()
    {
        setAuto();
        invertNegative = false;
        style = 0;
        fillProperties = null;
    }

    /**
     * The paint of the point or series with the given format index: this format's foreground,
     * or for an automatic format the default colour of the index.
     */
    public com.mirafen.textlayout.Paint resolve(int formatIndex)
    {
        int color = auto || foreground == -1 ? ColorTable.defaultSeriesColor(formatIndex) : foreground;
        return new com.mirafen.textlayout.Paint(color);
    }
}
