package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Formats of a chart group that are not fill or line: the text settings of its labels
 * (alignment, rotation, wrapping, number format, scale) and, for pie of pie and bar of pie
 * groups, how the points are split between the first and the second plot.
 */
public class BlockFormat extends AbstractArray
{
    /** Split by position (the last splitPosition points), by value, by percent, or custom. */
    public static final short SPLIT_POSITION = 0;
    public static final short SPLIT_VALUE = 1;
    public static final short SPLIT_PERCENT = 2;
    public int horizontalAlign;
    private int verticalAlign;
    public int rotation;
    public int wrapMode;
    public boolean wrapped;
    public boolean shrinkToFit;
    public int numberFormat;
    public double textScale;

    public boolean barOfPie;
    public boolean autoSplit;
    public short splitType;
    public int splitPosition;
    public int splitPercent;
    public double splitValue;
    public int secondPieSize;
    public int gap;
    /** The series lines that join the first plot to the second. */
    public BlockStyle seriesLines = new BlockStyle(null);
    private java.util.BitSet customPoints = new java.util.BitSet();

    private Block owner;

    public BlockFormat(Block owner)
    {
        this.owner = owner;
        reset();
    }

    protected BlockFormat(BlockFormat source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        BlockFormat other = (BlockFormat) value;
        horizontalAlign = other.horizontalAlign;
        verticalAlign = other.verticalAlign;
        rotation = other.rotation;
        wrapMode = other.wrapMode;
        wrapped = other.wrapped;
        shrinkToFit = other.shrinkToFit;
        numberFormat = other.numberFormat;
        textScale = other.textScale;
        barOfPie = other.barOfPie;
        autoSplit = other.autoSplit;
        splitType = other.splitType;
        splitPosition = other.splitPosition;
        splitPercent = other.splitPercent;
        splitValue = other.splitValue;
        secondPieSize = other.secondPieSize;
        gap = other.gap;
        seriesLines = (BlockStyle) ChartMath.copy(other.seriesLines, info);
        customPoints = (java.util.BitSet) other.customPoints.clone();
        super.copyFrom(value, info);
        owner = (Block) ChartMath.copyObject(other.owner, info);
    }

    public int getHorizontalAlign()
    {
        return horizontalAlign;
    }

    public int getVerticalAlign()
    {
        return verticalAlign;
    }

    public void setVerticalAlign(int verticalAlign)
    {
        this.verticalAlign = verticalAlign;
    }

    public int getRotation()
    {
        return rotation;
    }

    public int getWrapMode()
    {
        return wrapMode;
    }

    public boolean isWrapped()
    {
        return wrapped;
    }

    public boolean isShrinkToFit()
    {
        return shrinkToFit;
    }

    public short getNumberFormat()
    {
        return (short) numberFormat;
    }

    public double getTextScale()
    {
        return textScale;
    }

    /** The size of the second plot in percent of the first. */
    public int getSecondPieSize()
    {
        return secondPieSize;
    }

    /** The gap between the two plots in percent of the second plot's radius. */
    public int getGapWidth()
    {
        return gap;
    }

    /** Whether the second plot is a pie, whose slices the series lines end at. */
    public boolean isLinked()
    {
        return !barOfPie;
    }

    public LayoutState getLineFormat()
    {
        return seriesLines;
    }

    /**
     * Marks a point for the second plot of a custom split.
     */
    public void setCustomPoint(int point, boolean inSecondPlot)
    {
        if (point >= 0)
            customPoints.set(point, inSecondPlot);
    }

    /**
     * Whether the point with the given index is drawn in the second plot. By position the last
     * splitPosition points move; by value and by percent the points whose value (or share of
     * the total) is below the split value; custom splits use the marked points.
     */
    public boolean isInSecondPlot(int point)
    {
        switch (splitType)
        {
            case SPLIT_POSITION: {
                int count = owner != null ? owner.getPointCount() : 0;
                return point >= count - splitPosition;
            }
            case SPLIT_VALUE:
            case SPLIT_PERCENT: {
                if (owner == null)
                    return false;
                double value = owner.getPointValue(point);
                if (splitType == SPLIT_PERCENT) {
                    double total = owner.getPointTotal();
                    value = total != 0 ? value * 100 / total : 0;
                    return value < splitPercent;
                }
                return value < splitValue;
            }
            default:
                return customPoints.get(point);
        }
    }

    /**
     * Labels centred, not rotated, unwrapped, general number format, full size text; a pie of
     * pie split of the last two points with a second plot of 75% and a gap of 100%.
     */
    public void reset()
    {
        horizontalAlign = 2;
        verticalAlign = 1;
        rotation = 0;
        wrapMode = 0;
        wrapped = false;
        shrinkToFit = false;
        numberFormat = 0;
        textScale = 1.0;
        barOfPie = false;
        autoSplit = true;
        splitType = SPLIT_POSITION;
        splitPosition = 2;
        splitPercent = 10;
        splitValue = 0;
        secondPieSize = 75;
        gap = 100;
        customPoints.clear();
    }

    /** Takes the settings of another format. */
    public void copyFrom(BlockFormat other)
    {
        copyFrom(other, null);
    }
}
