package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Static helpers of the chart model: copying of owned and referenced parts through a CopyInfo,
 * the range checks of the setters, and the start values of extreme scans.
 */
public final class ChartMath
{
    /** Highest chart type code (0 column, 1 line, 2 area, 4 bar, 5 combination, 6 pie, 7 doughnut, 8 scatter, 9 bubble, 10 pie of pie, ...). */
    static final short MAX_TYPE = 13;

    /** The option bits that applyFlags knows, above the type byte. */
    static final int FLAG_MASK = 0x7ffff00;

    private ChartMath()
    {
    }

    /**
     * A copy of an owned part: null stays null, anything else is cloned under info, so a part
     * reached twice in one copy is copied once.
     */
    public static Object copy(Object value, CopyInfo info)
    {
        return value == null ? null : ((CopyableValue) value).clone(info);
    }

    public static Object copyValue(Object value, CopyInfo info)
    {
        return copy(value, info);
    }

    public static Object copyField(Object value, CopyInfo info)
    {
        return copy(value, info);
    }

    /**
     * A reference to an object owned elsewhere: the copy made of it under info when there is
     * one, else the object itself.
     */
    public static Object copyObject(Object value, CopyInfo info)
    {
        if (value == null || info == null)
            return value;
        Object made = info.getCopy(value);
        return made != null ? made : value;
    }

    public static Object copyRef(Object value, CopyInfo info)
    {
        return copyObject(value, info);
    }

    public static Object copyReference(Object value, CopyInfo info)
    {
        return copyObject(value, info);
    }

    /**
     * A shared object (font, number format) seen from the target of the copy: the one already
     * registered under info, else the object itself, which is then registered so later
     * references agree.
     */
    public static Object mapShared(Object shared, CopyInfo info)
    {
        if (shared == null || info == null)
            return shared;
        Object made = info.getCopy(shared);
        if (made != null)
            return made;
        info.register(shared, shared);
        return shared;
    }

    /**
     * The value an extreme scan starts from, so that the first value scanned replaces it.
     */
    public static double initialExtreme(boolean min)
    {
        return min ? Double.MAX_VALUE : -Double.MAX_VALUE;
    }

    public static double startValue(boolean min)
    {
        return min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    }

    public static boolean isValidType(short type)
    {
        return type >= 0 && type <= MAX_TYPE;
    }

    /**
     * Only the known option bits may be set besides the type byte.
     */
    public static boolean isValidFlags(int flags)
    {
        return (flags & ~(FLAG_MASK | 0xff)) == 0;
    }

    /**
     * Types a single series can take inside a combination: all but the combination itself and
     * the types that own the whole plot (pie of pie, surfaces).
     */
    public static boolean isSupportedType(short type)
    {
        return isValidType(type) && type != 5 && type < 10;
    }

    /**
     * Column, line, area, bar and pie have a 3-D form.
     */
    public static boolean supports3D(short type)
    {
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 4:
            case 6:
                return true;
            default:
                return false;
        }
    }

    /**
     * Axis steps: unit 0 days, 1 months, 2 years, with a span of 1 to 32767.
     */
    public static boolean isValidStep(short unit, int span)
    {
        return unit >= 0 && unit <= 2 && span >= 1 && span <= 32767;
    }

    public static boolean isValidAlignment(short alignment)
    {
        return alignment >= 0 && alignment <= 8;
    }

    public static boolean isValidCount(int count)
    {
        return count >= 1 && count <= 32000;
    }

    /** Entry numbers run from 1 to 4 (name, values, categories, sizes). */
    public static boolean isValidEntryNumber(short number)
    {
        return number >= 1 && number <= 4;
    }

    public static boolean isValidInt(int value)
    {
        return value >= 2 && value <= 255;
    }

    public static boolean isValidLineStyle(short style)
    {
        return style >= -1 && style <= 8;
    }

    public static boolean isValidPosition(int position)
    {
        return position >= 0 && position <= 1;
    }

    public static boolean isValidValue(double value)
    {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value >= 0;
    }

    /**
     * The number of decimal places shown for the series with the given ordinal: styled series
     * show one place more.
     */
    public static int precisionFor(int ordinal, boolean styled)
    {
        int digits = Integer.toString(Math.max(ordinal, 0) + 1).length();
        return styled ? digits + 1 : digits;
    }

    /**
     * The elevation of a 3-D view after a change to the given chart type: pies look from above
     * (10 to 80 degrees), other types from -90 to 90.
     */
    public static int scale(int elevation, short type)
    {
        if (type == 6 || type == 7 || type == 10)
            return Math.max(10, Math.min(80, elevation));
        return Math.max(-90, Math.min(90, elevation));
    }

    /**
     * The rotation of a 3-D view after a change to the given chart type: bars keep 0 to 44
     * degrees unless unlocked, all other types 0 to 360.
     */
    public static int scale(int rotation, short type, boolean unlocked)
    {
        if (type == 4 && !unlocked)
            return Math.max(0, Math.min(44, rotation));
        rotation %= 360;
        return rotation < 0 ? rotation + 360 : rotation;
    }
}
