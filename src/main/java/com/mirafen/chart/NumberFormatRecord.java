package com.mirafen.chart;

import com.mirafen.collation.NumberFormat;

/**
 * The number format part of a snapshot: the format, and whether the element follows the format
 * of its source data (the default flag).
 */
public class NumberFormatRecord
{
    public static final int FORMAT = 1;
    public static final int DEFAULT_FLAG = 2;

    private NumberFormat format;
    private boolean defaultFlag;
    private int mask;

    public boolean isPresent()
    {
        return mask != 0;
    }

    public boolean has(int part)
    {
        return (mask & part) != 0;
    }

    public void writeFormat(NumberFormat format)
    {
        this.format = format;
        mask |= FORMAT;
    }

    public NumberFormat readFormat()
    {
        return format;
    }

    public void writeDefaultFlag(boolean flag)
    {
        defaultFlag = flag;
        mask |= DEFAULT_FLAG;
    }

    public boolean readDefaultFlag()
    {
        return defaultFlag;
    }

    public void clear()
    {
        format = null;
        mask = 0;
    }
}
