/*
 * Holds the label layouts of the points of one series, together with the series they belong to.
 */
package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * The label layouts of the points of one series.
 */
public class RowStore extends RowSet
{
    private CellBorderInfo series;

    public RowStore(CellBorderInfo series)
    {
        this.series = series;
    }

    protected RowStore(RowStore source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        // Only each tracker's x and y offset is copied, and get creates any tracker this store
        // lacks; the base copy follows, and the series is then copied with the same CopyInfo.
        RowStore other = (RowStore) value;
        for (int i = 0; i < other.size(); i++)
        {
            ValueTracker t = get(i);
            t.setOffset(other.get(i).getOffsetX(), other.get(i).getOffsetY());
        }
        super.copyFrom(value, info);
        series = (CellBorderInfo) ChartMath.copyObject(other.series, info);
    }

    public CellBorderInfo getSeries()
    {
        return series;
    }
}
