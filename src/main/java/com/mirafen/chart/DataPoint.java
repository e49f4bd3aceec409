package com.mirafen.chart;

/**
 * One point of a series as the trend line fit reads it: its position (the category index), the
 * x value it has on a numeric or date axis, and its y value, if any.
 */
public class DataPoint
{
    private final int position;
    private final double axisValue;
    private final double value;
    private final boolean hasValue;

    public DataPoint(int position, double axisValue, double value, boolean hasValue)
    {
        this.position = position;
        this.axisValue = axisValue;
        this.value = value;
        this.hasValue = hasValue;
    }

    public int getPosition()
    {
        return position;
    }

    public double getAxisValue()
    {
        return axisValue;
    }

    public double getValue()
    {
        return value;
    }

    /** False for an empty cell or an error, which the fit skips. */
    public boolean hasValue()
    {
        return hasValue;
    }
}
