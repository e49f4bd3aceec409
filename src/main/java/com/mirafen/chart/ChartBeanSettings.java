package com.mirafen.chart;

/**
 * The settings and data of a chart bean: its chart type and the series it shows, each with a
 * name and its values, and the names of the categories. setDefaults() gives the settings a new chart
 * starts with.
 */
public class ChartBeanSettings extends SheetModel implements com.mirafen.ChartBeanSource.Model
{
    private short type;
    private double[][] values = new double[0][];
    private String[] names = new String[0];
    private String[] categories = new String[0];

    /** The settings of a new chart: a column chart without data. */
    public void setDefaults()
    {
        type = 0;
        values = new double[0][];
        names = new String[0];
        categories = new String[0];
    }

    /** The chart type (0 column, 1 line, 2 area, 4 bar, 6 pie, 7 doughnut, 8 scatter, ...). */
    public short getType()
    {
        return type;
    }

    public void setType(short type)
    {
        this.type = type;
    }

    /** The values of the series, one array for each. */
    public void setValues(double[][] values)
    {
        this.values = values != null ? values : new double[0][];
    }

    public void setSeriesNames(String[] names)
    {
        this.names = names != null ? names : new String[0];
    }

    public void setCategories(String[] categories)
    {
        this.categories = categories != null ? categories : new String[0];
    }

    /** The data is held here: there is nothing to read again. */
    public void refresh()
    {
    }

    public int getSeriesCount()
    {
        return values.length;
    }

    public int getPointCount(int series)
    {
        return series >= 0 && series < values.length ? values[series].length : 0;
    }

    public double getValue(int series, int point)
    {
        if (series < 0 || series >= values.length || point < 0 || point >= values[series].length)
            return Double.NaN;
        return values[series][point];
    }

    public String getSeriesName(int series)
    {
        return series >= 0 && series < names.length ? names[series] : null;
    }

    public String getCategory(int point)
    {
        return point >= 0 && point < categories.length ? categories[point] : null;
    }
}
