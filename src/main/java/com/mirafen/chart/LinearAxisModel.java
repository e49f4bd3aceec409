package com.mirafen.chart;

/**
 * The ticks of a value axis: one at each major unit from the minimum to the maximum of the
 * scale.
 */
public class LinearAxisModel extends AxisModel
{
    public LinearAxisModel(LinearAxis axis)
    {
        super(axis);
    }

    @Override
    public int getTickCount()
    {
        return axis.scale.getCount();
    }

    @Override
    public int getTickPosition(int i)
    {
        return axis.offsetOfIndex(i, true);
    }
}
