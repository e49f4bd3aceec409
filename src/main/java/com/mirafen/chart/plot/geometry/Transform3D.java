package com.mirafen.chart.plot.geometry;

/**
 * Where the box of a 3-D plot lies in the plot space: translate puts its near corner (the start
 * point of the plot) at x, y, z and offset its far corner (the end point). A plot centred on the
 * origin with half sizes x, y, z is placed by translate(-x, -y, -z) and offset(x, y, z).
 */
public class Transform3D
{
    private final PlotRange box;

    public Transform3D(PlotRange box)
    {
        this.box = box;
    }

    /** Puts the near corner of the box at x, y, z. */
    public void translate(float x, float y, float z)
    {
        box.setMin(x, y, z);
    }

    /** Puts the far corner of the box at x, y, z. */
    public void offset(float x, float y, float z)
    {
        box.setMax(x, y, z);
    }

    public PlotRange getBox()
    {
        return box;
    }
}
