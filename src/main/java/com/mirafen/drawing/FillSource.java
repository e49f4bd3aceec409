package com.mirafen.drawing;

/**
 * What the fill of a drawing object inside a chart is taken from: the chart's frame options
 * (chart.SeriesOptions), which the sheet writer writes as the object's fill value.
 */
public interface FillSource
{
}
