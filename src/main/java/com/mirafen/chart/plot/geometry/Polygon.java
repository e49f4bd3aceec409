package com.mirafen.chart.plot.geometry;

import com.mirafen.textlayout.Region;

/**
 * A slice of a 3-D pie: the part of an elliptic cylinder between two angles, made of its top,
 * its outer side and its two radial walls, each a segment drawn in depth order.
 */
public class Polygon extends Solid
{
    private static final int STEPS = 24;

    private final Segment top = new Segment(this);
    private final Segment side = new Segment(this);
    private final Segment startWall = new Segment(this);
    private final Segment endWall = new Segment(this);
    private final Segment[] segments = {startWall, endWall, side, top};
    private final ShapeStyle style = new ShapeStyle();
    private final Region bounds = new Region();
    private final Region shapeBounds = new Region();

    private float minX, maxX, minY, maxY, minZ, maxZ;
    private double angle, span;
    private float factor = 1;
    private int offset;
    private int dx, dy;

    public ShapeStyle getStyle()
    {
        return style;
    }

    public int getSegmentCount()
    {
        return segments.length;
    }

    public Segment getSegment(int i)
    {
        return segments[i];
    }

    /** The screen region of the top of the slice (or with top false of the whole slice). */
    public Region getBounds(boolean topOnly)
    {
        return topOnly ? bounds : shapeBounds;
    }

    public Region getShapeBounds(boolean whole)
    {
        return shapeBounds;
    }

    public void set(Polygon other)
    {
        minX = other.minX;
        maxX = other.maxX;
        minY = other.minY;
        maxY = other.maxY;
        minZ = other.minZ;
        maxZ = other.maxZ;
        angle = other.angle;
        span = other.span;
        factor = other.factor;
        offset = other.offset;
        dx = other.dx;
        dy = other.dy;
        setColor(other.getColor());
    }

    /** Moves the slice on the screen (an exploded slice). */
    public void translate(int dx, int dy)
    {
        this.dx += dx;
        this.dy += dy;
        for (Segment s : segments)
            s.translate(dx, dy);
        bounds.translate(dx, dy);
        shapeBounds.translate(dx, dy);
    }

    /**
     * Builds the slice from angle over angleSpan degrees (counter-clockwise from 3 o'clock) in
     * the box min..max; the radius is scaled by factor and the slice pushed out by offset
     * pixels along its middle.
     */
    public void render(Projector projector, float minX, float maxX, float minY, float maxY, float minZ, float maxZ,
        double angle, double angleSpan, float factor, int offset)
    {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.angle = angle;
        this.span = angleSpan;
        this.factor = factor;
        this.offset = offset;
        dx = dy = 0;
        update(projector);
    }

    /** Projects the slice again with the last geometry. */
    public void update(Projector projector)
    {
        float cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        float rx = Math.abs(maxX - minX) / 2 * factor, rz = Math.abs(maxZ - minZ) / 2 * factor;
        for (Segment s : segments)
            s.reset();
        java.awt.Color c = getColor();
        top.setColor(c);
        side.setColor(c.darker());
        startWall.setColor(c.darker().darker());
        endWall.setColor(c.darker().darker());
        Point3D centerTop = copy(projector.project(cx, maxY, cz));
        Point3D centerBottom = copy(projector.project(cx, minY, cz));
        top.add(Math.round(centerTop.x), Math.round(centerTop.y));
        float sideDepth = -Float.MAX_VALUE;
        int[] tx = new int[STEPS + 1], ty = new int[STEPS + 1], bx = new int[STEPS + 1], by = new int[STEPS + 1];
        float[] wz = new float[STEPS + 1];
        for (int i = 0; i <= STEPS; i++)
        {
            double a = Math.toRadians(angle + span * i / STEPS);
            float x = cx + (float) (rx * Math.cos(a)), z = cz - (float) (rz * Math.sin(a));
            Point3D t = projector.project(x, maxY, z);
            tx[i] = Math.round(t.x);
            ty[i] = Math.round(t.y);
            sideDepth = Math.max(sideDepth, t.z);
            Point3D b = projector.project(x, minY, z);
            bx[i] = Math.round(b.x);
            by[i] = Math.round(b.y);
            wz[i] = (t.z + b.z) / 2;
            top.add(tx[i], ty[i]);
        }
        for (int i = 0; i <= STEPS; i++)
            side.add(tx[i], ty[i]);
        for (int i = STEPS; i >= 0; i--)
            side.add(bx[i], by[i]);
        wall(startWall, centerTop, centerBottom, tx[0], ty[0], bx[0], by[0]);
        startWall.setDepth(((centerTop.z + centerBottom.z) / 2 + wz[0]) / 2);
        wall(endWall, centerTop, centerBottom, tx[STEPS], ty[STEPS], bx[STEPS], by[STEPS]);
        endWall.setDepth(((centerTop.z + centerBottom.z) / 2 + wz[STEPS]) / 2);
        // every face is drawn on its own, sorted with the faces of the other slices: the tops
        // last, over all sides and walls
        top.setDepth(-Float.MAX_VALUE / 2);
        side.setDepth(sideDepth);
        for (Segment s : segments)
            s.setMarked(true);
        if (offset != 0)
        {
            double mid = Math.toRadians(angle + span / 2);
            translate((int) Math.round(offset * Math.cos(mid)), (int) -Math.round(offset * Math.sin(mid)));
        }
        java.awt.Rectangle r = top.getBounds();
        bounds.set(r.x, r.y, r.width, r.height);
        java.awt.Rectangle all = r.union(side.getBounds());
        shapeBounds.set(all.x, all.y, all.width, all.height);
    }

    private static Point3D copy(Point3D p)
    {
        return new Point3D(p.x, p.y, p.z);
    }

    private static void wall(Segment s, Point3D top, Point3D bottom, int x1, int y1, int x2, int y2)
    {
        s.add(Math.round(top.x), Math.round(top.y));
        s.add(x1, y1);
        s.add(x2, y2);
        s.add(Math.round(bottom.x), Math.round(bottom.y));
        s.setDepth((top.z + bottom.z) / 2);
    }

    /** The top of a slice is drawn over the sides of every slice. */
    @Override
    public float getMinimum()
    {
        return -Float.MAX_VALUE / 2;
    }

    @Override
    public void render(Projector projector)
    {
        for (Segment s : segments)
            if (!s.isMarked())
                s.render(projector);
    }

    @Override
    public boolean contains(int x, int y)
    {
        for (Segment s : segments)
            if (s.contains(x, y))
                return true;
        return false;
    }
}
