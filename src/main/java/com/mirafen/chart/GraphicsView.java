package com.mirafen.chart;

/**
 * The handle a chart view selects a series by: one per series, kept by the series, so that a
 * selection made in one view is the same object in every view of the chart.
 */
public class GraphicsView
{
    private final CellBorderInfo series;

    public GraphicsView(CellBorderInfo series)
    {
        this.series = series;
    }

    /** The series this handle stands for. */
    public CellBorderInfo getSeries()
    {
        return series;
    }
}
