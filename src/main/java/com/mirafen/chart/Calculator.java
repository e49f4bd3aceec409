package com.mirafen.chart;

import com.mirafen.collation.CollateInfo;

/**
 * The order of the series and points of a chart: series by their index (initialize), or the
 * points of a pie by descending value, so that a rounding rest goes to the largest slices
 * first (reset).
 */
public class Calculator extends CollateInfo implements java.util.Comparator
{
    private boolean indexOrder;

    public Calculator()
    {
        super(null);
    }

    /** Series compare by their stored index. */
    public void initialize()
    {
        indexOrder = true;
    }

    /** Points compare by descending value. */
    public void reset()
    {
        indexOrder = false;
    }

    public boolean useIndexOrder()
    {
        return indexOrder;
    }

    public int compare(Object a, Object b)
    {
        if (a instanceof CellBorderInfo && b instanceof CellBorderInfo)
            return ((CellBorderInfo) a).compare((CellBorderInfo) b, this);
        if (a instanceof ChartSeries && b instanceof ChartSeries)
            return Double.compare(((ChartSeries) b).getPieValue(), ((ChartSeries) a).getPieValue());
        return 0;
    }
}
