package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;

/**
 * The value axis as an axis group creates it.
 */
public class ColumnStyle extends RowHeaderPane
{
    ColumnStyle(SheetState owner)
    {
        super(owner);
    }

    protected ColumnStyle(ColumnStyle source, CopyInfo info)
    {
        super(source, info);
    }
}
