package com.mirafen.chart.plot.geometry;

import com.mirafen.textlayout.Region;

/**
 * One bar of a bar set: its box, its screen outline and the region it covers.
 */
public class Bar extends SingleBarShape
{
    private final Outline outline = new Outline();
    private final Region bounds = new Region();

    public Outline getOutline()
    {
        return outline;
    }

    /** The screen region of the bar, after the last projection. */
    public Region getBounds()
    {
        return bounds;
    }

    /**
     * Makes the bar a flat segment of a ribbon with the four corners a, b, c, d (the top face);
     * the other faces are points and draw nothing.
     */
    public void setRibbon(Projector projector, Point3D a, Point3D b, Point3D c, Point3D d)
    {
        styleC.setCorners(a.x, a.y, a.z, b.x, b.y, b.z, c.x, c.y, c.z, d.x, d.y, d.z);
        BarStyle[] flat = {styleA, styleB, styleD, left, right};
        for (BarStyle f : flat)
            f.setCorners(a.x, a.y, a.z, a.x, a.y, a.z, a.x, a.y, a.z, a.x, a.y, a.z);
        project(projector);
        updateOutline();
    }

    @Override
    public void updateGeometry(Projector projector, float x0, float x1, float y0, float y1, float z0, float z1,
        float startScale, float endScale, boolean horizontal, boolean flat, boolean keep)
    {
        super.updateGeometry(projector, x0, x1, y0, y1, z0, z1, startScale, endScale, horizontal, flat, keep);
        updateOutline();
    }

    /** The outline and region of the bar: the screen rectangle of its projected faces. */
    private void updateOutline()
    {
        outline.reset();
        int lx = Integer.MAX_VALUE, ly = Integer.MAX_VALUE, hx = Integer.MIN_VALUE, hy = Integer.MIN_VALUE;
        BarStyle[] faces = {styleA, styleB, styleC, styleD, left, right};
        for (BarStyle f : faces)
        {
            int[] xs = f.getXPoints(), ys = f.getYPoints();
            for (int i = 0; i < 4; i++)
            {
                lx = Math.min(lx, xs[i]);
                hx = Math.max(hx, xs[i]);
                ly = Math.min(ly, ys[i]);
                hy = Math.max(hy, ys[i]);
            }
        }
        outline.add(lx, ly);
        outline.add(hx, ly);
        outline.add(hx, hy);
        outline.add(lx, hy);
        bounds.set(lx, ly, hx - lx, hy - ly);
    }
}
