package com.mirafen.chart;

/**
 * A source of chart data: the content of a chart object of a sheet (its series text and
 * formulas) or the chart object itself.
 */
public interface ChartSource
{
}
