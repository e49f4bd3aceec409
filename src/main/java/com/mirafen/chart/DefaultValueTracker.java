package com.mirafen.chart;

/**
 * The label layout of a trend line; its label is placed near the end of the line.
 */
public class DefaultValueTracker extends ValueTracker
{
    private final TrendLine owner;

    public DefaultValueTracker(TrendLine owner)
    {
        this.owner = owner;
    }

    public TrendLine getOwner()
    {
        return owner;
    }
}
