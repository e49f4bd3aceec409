package com.mirafen.chart.plot.geometry;

/**
 * A bar drawn as one box.
 */
public class SingleBarShape extends BarShape
{
    @Override
    public short getShapeKind()
    {
        return 1;
    }
}
