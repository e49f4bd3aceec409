package com.mirafen.common;

/**
 * Small static helpers shared by the numeric utilities.
 */
public class UtilityBase
{
    public UtilityBase()
    {
    }

    public static int max(int a, int b)
    {
        return a >= b ? a : b;
    }

    public static int min(int a, int b)
    {
        return a <= b ? a : b;
    }
}
