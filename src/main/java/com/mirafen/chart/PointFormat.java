package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.ChartFont;

/**
 * The format of a series or of one of its points: the frame style (fill and line) plus the
 * font of its data labels. combined marks a series whose points are all shown as one legend
 * entry even when the chart varies colours by point.
 */
public class PointFormat extends BlockStyle
{
    public boolean combined;
    private ChartFont font;

    public PointFormat(Worksheet sheet)
    {
        super(sheet);
    }

    protected PointFormat(PointFormat source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        PointFormat other = (PointFormat) value;
        combined = other.combined;
        font = other.font;
        super.copyFrom(value, info);
    }

    /** The area fill. */
    public RowFormat getFill()
    {
        return areaFormat;
    }

    /** The font of the data labels, null for the chart's default font. */
    public ChartFont getFont()
    {
        return font;
    }

    public void setFont(ChartFont font)
    {
        this.font = font;
    }

    /** The colour of the fill, as 0xAARRGGBB. */
    public int getColor()
    {
        return areaFormat.resolve(0).getColor().getRGB();
    }
}
