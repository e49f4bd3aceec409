package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;

/**
 * The category (x) axis of an axis group. Its scale holds categories, dates or, for scatter and
 * bubble charts, values.
 */
public abstract class CellPane extends ChartContext2
{
    /** The view that paints the axis; asked to lay out again after a change. */
    public AxisView view = new AxisView();

    protected CellPane(SheetState owner)
    {
        super(owner, CATEGORY);
    }

    protected CellPane(CellPane source, CopyInfo info)
    {
        super(source, info);
    }

    /** Dates on the axis. */
    public boolean isDateKind()
    {
        return getScaleType() == 2;
    }

    /** Values on the axis (scatter and bubble charts). */
    public boolean isNumeric()
    {
        return getScaleType() == 1;
    }

    /** Categories run from right to left. */
    public boolean isFlippedX()
    {
        return getCategoryOptions().isReversed() && !owner.isHorizontal();
    }

    /** Categories run from top to bottom (bar charts). */
    public boolean isFlippedY()
    {
        return getCategoryOptions().isReversed() && owner.isHorizontal();
    }
}
