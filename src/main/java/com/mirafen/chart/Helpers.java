package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;

/**
 * Copy helpers of the chart groups: owned parts are copied, shared lists duplicated, and the
 * start value of an extent scan.
 */
public final class Helpers
{
    private Helpers()
    {
    }

    public static Object copy(Object value, CopyInfo info)
    {
        return ChartMath.copy(value, info);
    }

    /**
     * A list or object that belongs to the copy as well: the copy already made under info when
     * there is one, else a new copy.
     */
    public static Object duplicate(Object value, CopyInfo info)
    {
        if (value == null)
            return null;
        if (info != null)
        {
            Object made = info.getCopy(value);
            if (made != null)
                return made;
        }
        return ChartMath.copy(value, info);
    }

    /** The value an extent scan starts from: the largest value for a minimum, else the smallest. */
    public static double initialExtent(boolean min)
    {
        return ChartMath.initialExtreme(min);
    }
}
