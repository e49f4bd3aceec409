package com.mirafen.chart.plot.geometry;

/**
 * A point of the 3-D plot space, or after projection a screen point (x, y) with its depth (z).
 */
public class Point3D
{
    public float x;
    public float y;
    public float z;

    public Point3D()
    {
    }

    public Point3D(float x, float y, float z)
    {
        set(x, y, z);
    }

    public Point3D set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Point3D set(Point3D p)
    {
        return set(p.x, p.y, p.z);
    }
}
