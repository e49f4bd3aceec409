package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;

/**
 * An elliptic arc: the rectangle of its ellipse and its start and sweep in degrees,
 * counter-clockwise from three o'clock.
 */
public class ArcShape
{
    public final ClipRect bounds = new ClipRect();
    public int start;
    public int sweep;

    public ArcShape()
    {
    }

    public ArcShape(int left, int top, int width, int height, int start, int sweep)
    {
        set(left, top, width, height, start, sweep);
    }

    public void set(int left, int top, int width, int height, int start, int sweep)
    {
        bounds.set(left, top, width, height);
        this.start = start;
        this.sweep = sweep;
    }
}
