package com.mirafen.util;

/**
 * Number helpers.
 */
public final class NumberUtil
{
    private NumberUtil()
    {
    }

    /** Rounds half away from zero. */
    public static int roundToInt(double value)
    {
        return (int) (value >= 0 ? value + 0.5 : value - 0.5);
    }
}
