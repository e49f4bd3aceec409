package com.mirafen.chart;

import com.mirafen.collation.NestedArray;

/**
 * The laid-out values of a series or of a fitted curve: one Bounds per point (x, low, high),
 * in order.
 */
public class SeriesRange
{
    private final NestedArray points = new NestedArray(Bounds.class);
    private final int dimension;

    /** dimension says how many values a point has (2 for x and y, 3 for x, low and high). */
    public SeriesRange(int dimension)
    {
        this.dimension = dimension;
    }

    public int getDimension()
    {
        return dimension;
    }

    public int size()
    {
        return points.size();
    }

    public Bounds get(int i)
    {
        return (Bounds) points.get(i);
    }

    public Bounds getPoint(int i)
    {
        return get(i);
    }

    public Bounds boundsAt(int i)
    {
        return get(i);
    }

    /** The bounds of the slice or band at i. */
    public Bounds getSpan(int i)
    {
        return get(i);
    }

    public NestedArray getArray()
    {
        return points;
    }

    /** Adds a point x, y. */
    public void addPoint(double x, double y)
    {
        Bounds b = new Bounds();
        b.setX(x);
        b.setY(y);
        b.setHigh(y);
        points.add(b);
    }

    /**
     * Sets the number of points; with fill new slots get empty bounds, with exact the storage
     * fits the size.
     */
    public void resize(int count, boolean exact, boolean fill)
    {
        int old = points.size();
        points.setSize(count, exact);
        if (fill)
            for (int i = old; i < count; i++)
                points.set(i, new Bounds());
    }
}
