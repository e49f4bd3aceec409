package com.mirafen.chart.plot.geometry;

/**
 * One face of a bar: its four corners in plot space, whether it faces the viewer after the last
 * projection, and the width of its border.
 */
public class BarStyle
{
    private final Point3D[] corners = {new Point3D(), new Point3D(), new Point3D(), new Point3D()};
    private final int[] xs = new int[4];
    private final int[] ys = new int[4];
    private boolean active = true;
    private int size;
    private float depth;

    public void setCorners(float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3)
    {
        corners[0].set(x0, y0, z0);
        corners[1].set(x1, y1, z1);
        corners[2].set(x2, y2, z2);
        corners[3].set(x3, y3, z3);
    }

    /** Corner i (0 to 3) in plot space. */
    public Point3D pointAt(int i)
    {
        return corners[i & 3];
    }

    /** Puts the centre of the face into out. */
    public void applyTo(Point3D out)
    {
        out.x = (corners[0].x + corners[2].x) / 2;
        out.y = (corners[0].y + corners[2].y) / 2;
        out.z = (corners[0].z + corners[2].z) / 2;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public int getSize()
    {
        return size;
    }

    public float getDepth()
    {
        return depth;
    }

    /**
     * Projects the corners; the face is active when it faces the viewer (its screen polygon is
     * wound counter-clockwise).
     */
    public void project(Projector projector)
    {
        float d = 0;
        for (int i = 0; i < 4; i++)
        {
            Point3D p = projector.project(corners[i].x, corners[i].y, corners[i].z);
            xs[i] = Math.round(p.x);
            ys[i] = Math.round(p.y);
            d += p.z;
        }
        depth = d / 4;
        long area = 0;
        for (int i = 0; i < 4; i++)
        {
            int j = (i + 1) & 3;
            area += (long) xs[i] * ys[j] - (long) xs[j] * ys[i];
        }
        active = area < 0;
    }

    public int[] getXPoints()
    {
        return xs;
    }

    public int[] getYPoints()
    {
        return ys;
    }
}
