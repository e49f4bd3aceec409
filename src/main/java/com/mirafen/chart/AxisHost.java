package com.mirafen.chart;

/**
 * What an axis view is painted in: the chart view, the axis of the model it shows, and the
 * document of the chart's parts.
 */
public interface AxisHost
{
    GridView getView();

    ChartContext2 getAxisFormat();

    ChartDocument getDocument();
}
