package com.mirafen.chart;

/**
 * The data a chart shows, as its host gives it: series with their names and values, and the
 * categories the values belong to. A chart object of a sheet reads them from the cells its
 * series refer to; the chart bean from its own settings.
 */
public abstract class SheetModel
{
    /** Reads the data again from where it comes from. */
    public abstract void refresh();

    public abstract int getSeriesCount();

    /** The number of values of a series. */
    public abstract int getPointCount(int series);

    /** Whether a series holds any value. */
    public boolean isUsed(int series)
    {
        int n = getPointCount(series);
        for (int i = 0; i < n; i++)
            if (!Double.isNaN(getValue(series, i)))
                return true;
        return false;
    }

    /**
     * Whether the data changed where it comes from since it was last read (a chart of cells:
     * a source cell took another value), so the chart reads it again before it is painted.
     */
    public boolean hasChanged()
    {
        return false;
    }

    /** Value point of the series, NaN for an empty cell, a text or an error. */
    public abstract double getValue(int series, int point);

    /** The name of the series, null when it has none. */
    public abstract String getSeriesName(int series);

    /** The label of category point, null when there is none. */
    public abstract String getCategory(int point);

    /** The number of categories: the longest series. */
    public int getCategoryCount()
    {
        int max = 0;
        for (int i = getSeriesCount(); i-- > 0;)
            max = Math.max(max, getPointCount(i));
        return max;
    }

    /** The x value of a point of a scatter series; by default its position from 1. */
    public double getXValue(int series, int point)
    {
        return point + 1;
    }

    /** The reference the values (part 1) or categories (part 2) of a series come from. */
    public String getReference(int series, int part)
    {
        return null;
    }
}
