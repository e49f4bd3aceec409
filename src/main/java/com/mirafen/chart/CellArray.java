package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.SizeProvider;

/**
 * The band the labels of an axis take beside the plot. A band that runs into another part of
 * the view (the title, the legend, another band) gives way: it is shortened by the overlap
 * (layout), and a band crowded by its neighbours shows fewer labels (adjust).
 */
public class CellArray extends ClipRect
{
    /** The axis whose labels the band holds. */
    public final Axis owner;
    /** Every step-th label is shown. */
    public int step = 1;

    public CellArray(Axis owner)
    {
        this.owner = owner;
    }

    /**
     * Gives way by the extent in clear: a vertical band (of a vertical axis) loses clear.y at its
     * top, another clear.x at its left.
     */
    public void layout(SizeProvider provider, Point2 clear)
    {
        if (owner.vertical)
        {
            int dy = Math.min(Math.max(clear.y, 1), height);
            top += dy;
            height -= dy;
        }
        else
        {
            int dx = Math.min(Math.max(clear.x, 1), width);
            left += dx;
            width -= dx;
        }
    }

    /** Shows every other label of what it showed. */
    public void adjust(SizeProvider provider)
    {
        step *= 2;
    }
}
