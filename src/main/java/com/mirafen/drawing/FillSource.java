package com.mirafen.drawing;

/**
 * What the fill of a drawing object is written from: the chart's format of a drawing object
 * inside a chart (chart.SeriesOptions) hands its fill to the file writer as one.
 */
public interface FillSource
{
}
