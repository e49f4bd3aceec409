package com.mirafen.chart;

/**
 * The painted state of an axis: valid after a layout, invalid after a change.
 */
public class AxisView
{
    private boolean valid;

    public boolean isValid()
    {
        return valid;
    }

    public void validate()
    {
        valid = true;
    }

    public void invalidate()
    {
        valid = false;
    }
}
