package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * An error bar of a series, by number 1 to 4 (the type: odd numbers add to the values, even
 * numbers subtract, 3 and 4 on the high side), with how its size is found: a fixed value, a
 * percentage of each value, a multiple of the standard deviation or the standard error, or
 * values of its own.
 */
public class CellEntry extends AbstractArray
{
    public static final short FIXED = 0;
    public static final short PERCENT = 1;
    public static final short STD_DEV = 2;
    public static final short STD_ERROR = 3;
    public static final short CUSTOM = 4;

    /** 1 to 4, see the class comment. */
    public byte type;
    public short kind = FIXED;
    public double value = 1;
    public boolean enabled;
    public int capWidth = 1;
    private double[] custom;
    private boolean linked;
    private CellBorderInfo series;
    /** The series the bars were read with: its values are the custom amounts of linked bars. */
    private CellBorderInfo source;
    /** The cells the custom amounts are read from. */
    public com.mirafen.biff.CellRef ref;
    /** The line the bars are drawn with. */
    public ColumnFormat lineFormat = new ColumnFormat();
    private SeriesRange range;
    private boolean valid;

    public CellEntry(CellBorderInfo series, short number)
    {
        this.series = series;
        type = (byte) number;
    }

    protected CellEntry(CellEntry source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue v, CopyInfo info)
    {
        CellEntry other = (CellEntry) v;
        type = other.type;
        kind = other.kind;
        value = other.value;
        enabled = other.enabled;
        capWidth = other.capWidth;
        custom = other.custom != null ? other.custom.clone() : null;
        linked = other.linked;
        ref = other.ref;
        lineFormat = (ColumnFormat) ChartMath.copy(other.lineFormat, info);
        super.copyFrom(v, info);
        series = (CellBorderInfo) ChartMath.copyObject(other.series, info);
        source = (CellBorderInfo) ChartMath.copyObject(other.source, info);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * The bars were read with the given series: its line is theirs, and its values are their
     * custom amounts when they are linked to cells.
     */
    public void setSeries(CellBorderInfo source)
    {
        this.source = source;
        lineFormat = source.getFormat().lineFormat;
        valid = false;
    }

    /** The bars are drawn with the automatic line. */
    public boolean isDefault()
    {
        return lineFormat.isAuto();
    }

    /** Custom values taken from cells, for the plus side. */
    public boolean isPrimaryLinked()
    {
        return kind == CUSTOM && linked && (type & 1) != 0;
    }

    public boolean isSecondaryLinked()
    {
        return kind == CUSTOM && linked && (type & 1) == 0;
    }

    /** The width of the cap of the bar; with horizontal the side way bars. */
    public int getWidth(boolean horizontal)
    {
        return enabled ? capWidth : 0;
    }

    /** The ends of the error bars, one per point of the series. */
    public SeriesRange getRange()
    {
        if (!valid)
            recalculate();
        return range;
    }

    /**
     * Works the ends out again from the series' values.
     */
    public void recalculate()
    {
        if (range == null)
            range = new SeriesRange(2);
        int n = series.getPointCount();
        double[] v = new double[n];
        double sum = 0;
        int count = 0;
        for (int i = 0; i < n; i++)
        {
            v[i] = series.getModelValue(i);
            if (!Double.isNaN(v[i]))
            {
                sum += v[i];
                count++;
            }
        }
        double mean = count > 0 ? sum / count : 0;
        double sq = 0;
        for (int i = 0; i < n; i++)
            if (!Double.isNaN(v[i]))
                sq += (v[i] - mean) * (v[i] - mean);
        double stdDev = count > 1 ? Math.sqrt(sq / (count - 1)) : 0;
        range.resize(0, true, false);
        int sign = (type & 1) != 0 ? 1 : -1;
        for (int i = 0; i < n; i++)
        {
            double amount;
            switch (kind)
            {
                case PERCENT:
                    amount = Math.abs(v[i]) * value / 100;
                    break;
                case STD_DEV:
                    amount = value * stdDev;
                    break;
                case STD_ERROR:
                    amount = count > 0 ? stdDev / Math.sqrt(count) : 0;
                    break;
                case CUSTOM:
                    if (custom != null)
                        amount = i < custom.length ? custom[i] : 0;
                    else if (linked && source != null && source != series && i < source.getPointCount())
                        amount = source.getModelValue(i);
                    else
                        amount = 0;
                    if (Double.isNaN(amount))
                        amount = 0;
                    break;
                default:
                    amount = value;
            }
            double end = Double.isNaN(v[i]) ? Double.NaN : v[i] + sign * amount;
            range.addPoint(i, end);
        }
        valid = true;
    }

    /** The series' data changed: the ends are worked out on next use. */
    public void reload()
    {
        valid = false;
    }

    public void restoreDefaults()
    {
        kind = FIXED;
        value = 1;
        enabled = false;
        capWidth = 1;
        custom = null;
        linked = false;
        valid = false;
    }
}
