package com.mirafen.chart.plot.geometry;

/**
 * The screen outline of a projected solid, used for hit testing and for drawing its selection.
 */
public class Outline
{
    private final java.awt.Polygon polygon = new java.awt.Polygon();

    public void reset()
    {
        polygon.reset();
    }

    public void add(int x, int y)
    {
        polygon.addPoint(x, y);
    }

    public boolean contains(int x, int y)
    {
        return polygon.contains(x, y);
    }

    public java.awt.Rectangle getBounds()
    {
        return polygon.getBounds();
    }

    public int[] getXPoints()
    {
        return polygon.xpoints;
    }

    public int[] getYPoints()
    {
        return polygon.ypoints;
    }

    public int getPointCount()
    {
        return polygon.npoints;
    }
}
