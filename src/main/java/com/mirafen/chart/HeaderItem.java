package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;

/**
 * The series (depth) axis of a 3-D chart.
 */
public class HeaderItem extends ChartContext2
{
    HeaderItem(SheetState owner)
    {
        super(owner, SERIES);
    }

    protected HeaderItem(HeaderItem source, CopyInfo info)
    {
        super(source, info);
    }
}
