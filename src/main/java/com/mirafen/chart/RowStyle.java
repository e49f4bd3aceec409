package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;

/**
 * The category axis as an axis group creates it; settings is switched off when the categories
 * are shown in reverse order.
 */
public class RowStyle extends CellPane
{
    public Toggle settings = new Toggle();

    RowStyle(SheetState owner)
    {
        super(owner);
    }

    protected RowStyle(RowStyle source, CopyInfo info)
    {
        super(source, info);
    }
}
