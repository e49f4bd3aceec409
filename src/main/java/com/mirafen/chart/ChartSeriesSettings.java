package com.mirafen.chart;

/**
 * The context of a point of a 3-D bar series: whether its bar runs backwards, from its end
 * value down to its start (a negative bar), which turns which face of the bar is its front.
 */
public class ChartSeriesSettings extends ChartContext
{
    public boolean inverted;

    public ChartSeriesSettings(ChartGroup group)
    {
        super(group);
    }
}
