package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;

/**
 * The value (y) axis of an axis group. The file record number and presence flag come from the
 * file the chart was read from.
 */
public abstract class RowHeaderPane extends ChartContext2
{
    public AxisView view = new AxisView();
    /** Alignment of the tick labels (3 left, 4 right of the axis). */
    public int align = 3;
    public boolean wrap = true;
    public boolean shown = true;
    /** Number of the axis record this axis was read from, and whether it was present. */
    public int record = 1;
    public boolean present = true;

    protected RowHeaderPane(SheetState owner)
    {
        super(owner, VALUE);
    }

    protected RowHeaderPane(RowHeaderPane source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    public void reset()
    {
        super.reset();
        align = 3;
        wrap = true;
        shown = true;
    }
}
