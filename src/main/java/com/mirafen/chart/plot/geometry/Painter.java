package com.mirafen.chart.plot.geometry;

/**
 * The state of a paint pass of a 3-D plot: how many drawables were painted.
 */
public class Painter
{
    private int painted;

    public void reset()
    {
        painted = 0;
    }

    public void painted()
    {
        painted++;
    }
}
