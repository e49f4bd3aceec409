package com.mirafen.chart.plot.geometry;

import com.mirafen.collation.AbstractArray;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Paint;

/**
 * A box of a 3-D plot: the box that frames the plot (its front and back faces, projected to find
 * the screen area the plot covers), or a wall or the floor of the plot, a box that is flat in one
 * direction and is drawn with the fill and border of its style. The faces are kept in plot space
 * and projected by layout; clear forgets the projection until the next layout.
 */
public class BoxShape extends AbstractArray
{
    /**
     * A face of the box with the screen rectangle it covers.
     */
    public static class Face
    {
        final BarStyle style = new BarStyle();
        private final ClipRect bounds = new ClipRect();

        public ClipRect getBounds()
        {
            return bounds;
        }

        /** The face is turned to the viewer. */
        public boolean isEnabled()
        {
            return style.isActive();
        }

        void project(Projector projector)
        {
            style.project(projector);
            int[] xs = style.getXPoints(), ys = style.getYPoints();
            int lx = Integer.MAX_VALUE, ly = Integer.MAX_VALUE, hx = Integer.MIN_VALUE, hy = Integer.MIN_VALUE;
            for (int i = 0; i < 4; i++)
            {
                lx = Math.min(lx, xs[i]);
                hx = Math.max(hx, xs[i]);
                ly = Math.min(ly, ys[i]);
                hy = Math.max(hy, ys[i]);
            }
            bounds.set(lx, ly, hx - lx, hy - ly);
        }
    }

    private final Face front = new Face();
    private final Face back = new Face();
    private final Face top = new Face();
    private final Face bottom = new Face();
    private final Face left = new Face();
    private final Face right = new Face();
    private final Face[] faces = {front, back, top, bottom, left, right};
    private final ShapeStyle style = new ShapeStyle();
    private float minX, maxX = 1, minY, maxY = 1, minZ, maxZ = 1;
    private boolean projected;

    /** Sets the box from two x, two y and two z (in either order) and projects it. */
    public void setBox(Projector projector, float maxX, float minX, float maxY, float minY, float maxZ, float minZ)
    {
        this.minX = Math.min(minX, maxX);
        this.maxX = Math.max(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxZ = Math.max(minZ, maxZ);
        project(projector);
    }

    public void project(Projector projector)
    {
        front.style.setCorners(minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ);
        back.style.setCorners(maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ);
        top.style.setCorners(minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ);
        bottom.style.setCorners(minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ);
        left.style.setCorners(minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ);
        right.style.setCorners(maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ);
        for (Face f : faces)
            f.project(projector);
        projected = true;
    }

    /** Projects the box again with the view of the projector. */
    public void layout(Projector projector)
    {
        project(projector);
    }

    /** Forgets the projection: the box is not drawn or hit until it is laid out again. */
    public void clear(Projector projector)
    {
        projected = false;
    }

    /** The front face; with projected the last projection of it. */
    public Face getFrontFace(boolean projected)
    {
        return front;
    }

    public Face getBackFace(boolean projected)
    {
        return back;
    }

    /** The face on the positive side of the direction the box is flat in (the top of a floor). */
    public Face getForward()
    {
        return maxY == minY ? top : maxX == minX ? right : front;
    }

    /** The face on the negative side of the direction the box is flat in. */
    public Face getBackward()
    {
        return maxY == minY ? bottom : maxX == minX ? left : back;
    }

    /** How the box is filled and framed. */
    public ShapeStyle getStyle()
    {
        return style;
    }

    /** The outline of the box on the screen (the rectangle its faces cover). */
    public com.mirafen.textlayout.Outline getShapeFormat()
    {
        com.mirafen.textlayout.Outline outline = new com.mirafen.textlayout.Outline();
        ClipRect r = null;
        for (Face f : faces)
        {
            if (r == null)
            {
                r = new ClipRect();
                r.set(f.getBounds());
            }
            else
                r.union(f.getBounds());
        }
        outline.addPoint(r.left, r.top);
        outline.addPoint(r.left + r.width, r.top);
        outline.addPoint(r.left + r.width, r.top + r.height);
        outline.addPoint(r.left, r.top + r.height);
        return outline;
    }

    /** Fills the faces of the box, the farthest first, and draws their border. */
    public void drawShape(Projector projector)
    {
        com.mirafen.textlayout.SizeProvider g = projector.getGraphics();
        if (g == null || !projected)
            return;
        Face[] order = faces.clone();
        java.util.Arrays.sort(order, (a, b) -> Float.compare(b.style.getDepth(), a.style.getDepth()));
        for (Face f : order)
        {
            if (style.isFilled())
            {
                g.setPaint(new Paint(style.getColor()));
                g.fillPolygon(f.style.getXPoints(), f.style.getYPoints(), 4);
            }
        }
        drawHighlight(projector);
    }

    /** Draws the border of the faces. */
    public void drawHighlight(Projector projector)
    {
        com.mirafen.textlayout.SizeProvider g = projector.getGraphics();
        com.mirafen.chart.ColumnFormat border = style.getBorder();
        if (g == null || !projected || border == null || !border.isVisible())
            return;
        g.setPaint(new Paint(new java.awt.Color(border.getColor() & 0xffffff)));
        for (Face f : faces)
            g.drawPolygon(f.style.getXPoints(), f.style.getYPoints(), 4);
    }

    /** Whether a face of the box covers the screen point x, y. */
    public boolean contains(int x, int y)
    {
        if (!projected)
            return false;
        for (Face f : faces)
            if (new java.awt.Polygon(f.style.getXPoints(), f.style.getYPoints(), 4).contains(x, y))
                return true;
        return false;
    }
}
