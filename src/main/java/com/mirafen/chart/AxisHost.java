package com.mirafen.chart;

/**
 * What an axis view is painted in: the chart view and the axis of the model it shows.
 */
public interface AxisHost
{
    GridView getView();

    ChartContext2 getAxisFormat();
}
