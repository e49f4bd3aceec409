package com.mirafen.chart;

/**
 * The labels of the series axis of a 3-D plot: the names of the series along the depth of the
 * plot, beside the end of the axis they are nearest to.
 */
public class LinearAxisLayout extends AxisLayout
{
    public LinearAxisLayout(PageHost host)
    {
        super(host);
    }

    /** The names stand off the axis by their own width, so that they clear the floor of the plot. */
    @Override
    int computeOffset(int size)
    {
        return size / 2 + size / 4 + 4;
    }
}
