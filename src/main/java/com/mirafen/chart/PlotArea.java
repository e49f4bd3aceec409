package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;

/**
 * The rectangle the plot of a chart is laid out in, with what the layout of the plot needs to
 * know of the chart: its type, its chart groups and the format of the data labels. The plot
 * layouts (Layout and its subclasses) are the implementations.
 */
public abstract class PlotArea extends ClipRect
{
    /** The view whose margins and gaps the layout uses. */
    public GridView grid;

    protected PlotArea(GridView grid)
    {
        this.grid = grid;
    }

    public abstract Worksheet getWorksheet();

    /** The chart type, as Config.getChartType gives it. */
    public abstract short getChartType();

    public abstract int getGroupCount();

    public abstract ChartGroup getGroup(int index);

    /** The text format of the data labels. */
    public abstract LayoutModel getLabelFormat();

    /**
     * Bar charts grow and shrink only sideways.
     */
    public boolean isHorizontalOnly()
    {
        return getChartType() == 4;
    }
}
