package com.mirafen.chart.plot.geometry;

/**
 * The box of the 3-D plot space that is shown: its lowest and highest corner.
 */
public class PlotRange
{
    private final Point3D min = new Point3D(0, 0, 0);
    private final Point3D max = new Point3D(1, 1, 1);

    public Point3D getMin()
    {
        return min;
    }

    public Point3D getMax()
    {
        return max;
    }

    public void setMin(float x, float y, float z)
    {
        min.set(x, y, z);
    }

    public void setMax(float x, float y, float z)
    {
        max.set(x, y, z);
    }
}
