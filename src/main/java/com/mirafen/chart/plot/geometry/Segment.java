package com.mirafen.chart.plot.geometry;

/**
 * One face of a solid as it lands on the screen: a polygon with its depth, drawn in the colour
 * of its solid and shaded by which face it is.
 */
public class Segment implements Drawable
{
    private final Object owner;
    private final java.awt.Polygon polygon = new java.awt.Polygon();
    private java.awt.Color color = java.awt.Color.GRAY;
    private float depth;
    private boolean marked;
    private int index;

    public Segment(Object owner)
    {
        this.owner = owner;
    }

    /** The solid, or the chart item it stands for, the segment belongs to. */
    public Object getOwner()
    {
        return owner;
    }

    /** Marked segments are drawn as separate drawables so they sort with the other solids. */
    public boolean isMarked()
    {
        return marked;
    }

    public void setMarked(boolean marked)
    {
        this.marked = marked;
    }

    void reset()
    {
        polygon.reset();
        depth = 0;
    }

    void add(int x, int y)
    {
        polygon.addPoint(x, y);
    }

    void setDepth(float depth)
    {
        this.depth = depth;
    }

    void setColor(java.awt.Color color)
    {
        this.color = color;
    }

    /** Takes the place it has among the segments of its solid. */
    public void project(Projector projector, int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    @Override
    public float getMinimum()
    {
        return depth;
    }

    public void translate(int dx, int dy)
    {
        polygon.translate(dx, dy);
    }

    public java.awt.Rectangle getBounds()
    {
        return polygon.getBounds();
    }

    @Override
    public void render(Projector projector)
    {
        com.mirafen.textlayout.SizeProvider g = projector.getGraphics();
        if (g == null || polygon.npoints < 3)
            return;
        g.setPaint(new com.mirafen.textlayout.Paint(color));
        g.fillPolygon(polygon.xpoints, polygon.ypoints, polygon.npoints);
    }

    @Override
    public boolean contains(int x, int y)
    {
        return polygon.contains(x, y);
    }
}
