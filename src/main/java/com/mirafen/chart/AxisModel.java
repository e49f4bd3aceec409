package com.mirafen.chart;

/**
 * How an axis view turns its scale into tick positions: the ticks of a value axis are values,
 * those of a category axis category boundaries.
 */
public abstract class AxisModel
{
    protected final Axis axis;

    protected AxisModel(Axis axis)
    {
        this.axis = axis;
    }

    /** The number of major ticks. */
    public abstract int getTickCount();

    /** The pixel position of major tick i. */
    public abstract int getTickPosition(int i);
}
