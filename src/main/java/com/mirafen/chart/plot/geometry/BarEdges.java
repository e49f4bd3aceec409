/*
 * Holds a line between two plot-space points and its colour; draw projects both ends to the
 * screen, rounds them to pixels and strokes the line in that colour.
 */
package com.mirafen.chart.plot.geometry;

/**
 * An edge line of the floor or walls of a 3-D bar plot between two points.
 */
public class BarEdges
{
    private final Point3D first = new Point3D();
    private final Point3D second = new Point3D();
    private java.awt.Color color = java.awt.Color.DARK_GRAY;

    public Point3D getFirst()
    {
        return first;
    }

    public Point3D getSecond()
    {
        return second;
    }

    public void setColor(java.awt.Color color)
    {
        this.color = color;
    }

    public void draw(Projector projector)
    {
        com.mirafen.textlayout.SizeProvider g = projector.getGraphics();
        // Nothing is drawn when the projector has no graphics to paint on.
        if (g == null)
            return;
        // The first end is rounded before the second is projected, so the line stays right even if
        // project hands back the same point object each time.
        Point3D a = projector.project(first.x, first.y, first.z);
        int ax = Math.round(a.x), ay = Math.round(a.y);
        Point3D b = projector.project(second.x, second.y, second.z);
        g.setPaint(new com.mirafen.textlayout.Paint(color));
        g.drawLine(ax, ay, Math.round(b.x), Math.round(b.y));
    }
}
