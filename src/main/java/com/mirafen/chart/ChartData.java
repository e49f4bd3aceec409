package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.ArrayBuilder;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * The data of a chart as last read from its model: series names, values and categories, kept
 * until the model reports a change (rebuild) or the cache is flushed. While locked the data is
 * not read again.
 */
public class ChartData extends AbstractArray
{
    /**
     * An on/off switch.
     */
    public static class Lock
    {
        private boolean on;

        public boolean isOn()
        {
            return on;
        }

        public void setOn(boolean on)
        {
            this.on = on;
        }
    }

    public Lock lockState = new Lock();
    public boolean modified;

    private Config config;
    private double[][] values = new double[0][];
    private double[][] xValues = new double[0][];
    private String[] names = new String[0];
    private String[] categories = new String[0];
    private boolean valid;

    public ChartData(Config config)
    {
        this.config = config;
    }

    protected ChartData(ChartData source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        ChartData other = (ChartData) value;
        values = other.values.clone();
        xValues = other.xValues.clone();
        names = other.names.clone();
        categories = other.categories.clone();
        valid = other.valid;
        modified = other.modified;
        lockState = new Lock();
        lockState.setOn(other.lockState.isOn());
        super.copyFrom(value, info);
        config = (Config) ChartMath.copyObject(other.config, info);
    }

    public void copy(ChartData other, CopyInfo info)
    {
        copyFrom(other, info);
        config = config != null ? config : other.config;
    }

    /** Reads the data when it is not current. */
    public void prepare()
    {
        if (!valid)
            rebuild();
    }

    /**
     * Reads every series of the model again.
     */
    public void rebuild()
    {
        if (lockState.isOn() && valid)
            return;
        SheetModel model = config.getModel();
        if (model == null)
        {
            values = new double[0][];
            xValues = new double[0][];
            names = new String[0];
            categories = new String[0];
        }
        else
        {
            int n = model.getSeriesCount();
            values = new double[n][];
            xValues = new double[n][];
            names = new String[n];
            for (int s = 0; s < n; s++)
            {
                int count = model.getPointCount(s);
                values[s] = new double[count];
                xValues[s] = new double[count];
                for (int p = 0; p < count; p++)
                {
                    values[s][p] = model.getValue(s, p);
                    xValues[s][p] = model.getXValue(s, p);
                }
                names[s] = model.getSeriesName(s);
            }
            int c = model.getCategoryCount();
            categories = new String[c];
            for (int p = 0; p < c; p++)
                categories[p] = model.getCategory(p);
        }
        valid = true;
        modified = false;
    }

    public int getSeriesCount()
    {
        prepare();
        return values.length;
    }

    public int getPointCount(int series)
    {
        prepare();
        return series >= 0 && series < values.length ? values[series].length : 0;
    }

    /** Value point of the series, NaN when there is none. */
    public double getValue(int series, int point)
    {
        prepare();
        if (series < 0 || series >= values.length || point < 0 || point >= values[series].length)
            return Double.NaN;
        return values[series][point];
    }

    public double getXValue(int series, int point)
    {
        prepare();
        if (series < 0 || series >= xValues.length || point < 0 || point >= xValues[series].length)
            return point + 1;
        return xValues[series][point];
    }

    public String getSeriesName(int series)
    {
        prepare();
        return series >= 0 && series < names.length ? names[series] : null;
    }

    /** The label of a category, its number from 1 when the data has none. */
    public String getCategory(int point)
    {
        prepare();
        String s = point >= 0 && point < categories.length ? categories[point] : null;
        return s != null ? s : Integer.toString(point + 1);
    }

    public int getCategoryCount()
    {
        prepare();
        return categories.length;
    }

    /** The data is read again on next use. */
    public void flush()
    {
        valid = false;
    }

    /** Tells the host that the chart changed its data. */
    public void commit()
    {
        if (modified)
        {
            modified = false;
            valid = false;
        }
    }

    public void setLocked(boolean locked)
    {
        lockState.setOn(locked);
    }

    public void reset()
    {
        values = new double[0][];
        xValues = new double[0][];
        names = new String[0];
        categories = new String[0];
        valid = false;
        modified = false;
        lockState.setOn(false);
    }

    /** The data has no number formats of its own: the formats come with the cells. */
    public void addFormats(ArrayBuilder formats)
    {
    }
}
