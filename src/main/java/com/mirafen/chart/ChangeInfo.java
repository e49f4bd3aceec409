package com.mirafen.chart;

/**
 * What a change of the chart's metrics touches: the change bits (see ChangeSet) and the series
 * it started from, or -1 for the whole chart.
 */
public class ChangeInfo
{
    public final int mask;
    public final int series;

    public ChangeInfo(int mask, int series)
    {
        this.mask = mask;
        this.series = series;
    }

    public boolean touches(int bits)
    {
        return (mask & bits) != 0;
    }
}
