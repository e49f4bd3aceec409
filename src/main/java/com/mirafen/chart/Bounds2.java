package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Base of the chart elements that have a frame: the document they belong to, their area fill
 * and border line, and the range their data spans. The value axis options read from a file are
 * kept here as well (auto flags, minimum, maximum, units, crossing, display unit).
 */
public class Bounds2 extends AbstractArray
{
    public Config config;

    /** The area fill; area is the same object under the name the file code uses. */
    public RowFormat rowFormat;
    public RowFormat area;

    /** The border line; line and border are the same object under other names. */
    public ColumnFormat columnFormat;
    public ColumnFormat line;
    public ColumnFormat border;

    public boolean autoMinimum = true;
    public boolean autoMaximum = true;
    public boolean autoMajor = true;
    public boolean autoMinor = true;
    public boolean autoCross = true;
    public boolean logarithmic;
    public boolean reversed;
    public boolean crossAtMax;
    public double minimum;
    public double maximum;
    public double majorUnit;
    public double minorUnit;
    public double crossesAt;
    public int displayUnit;
    public double customUnit;
    /** The text of the display unit label; null shows the name of the unit. */
    public String unitLabel;
    public int unitFlags;

    /** The data range: index 0 for the category (x) direction, 1 for the values. */
    private final double[] min = {Double.NaN, Double.NaN};
    private final double[] max = {Double.NaN, Double.NaN};
    private final double[] outerMin = {Double.NaN, Double.NaN};
    private final double[] outerMax = {Double.NaN, Double.NaN};

    public Bounds2(Config config)
    {
        this.config = config;
        rowFormat = area = new RowFormat();
        columnFormat = line = border = new ColumnFormat();
        restoreDefaults(false);
    }

    protected Bounds2(Bounds2 source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        Bounds2 other = (Bounds2) value;
        rowFormat = area = (RowFormat) ChartMath.copy(other.rowFormat, info);
        columnFormat = line = border = (ColumnFormat) ChartMath.copy(other.columnFormat, info);
        autoMinimum = other.autoMinimum;
        autoMaximum = other.autoMaximum;
        autoMajor = other.autoMajor;
        autoMinor = other.autoMinor;
        autoCross = other.autoCross;
        logarithmic = other.logarithmic;
        reversed = other.reversed;
        crossAtMax = other.crossAtMax;
        minimum = other.minimum;
        maximum = other.maximum;
        majorUnit = other.majorUnit;
        minorUnit = other.minorUnit;
        crossesAt = other.crossesAt;
        displayUnit = other.displayUnit;
        unitLabel = other.unitLabel;
        customUnit = other.customUnit;
        unitFlags = other.unitFlags;
        System.arraycopy(other.min, 0, min, 0, 2);
        System.arraycopy(other.max, 0, max, 0, 2);
        System.arraycopy(other.outerMin, 0, outerMin, 0, 2);
        System.arraycopy(other.outerMax, 0, outerMax, 0, 2);
        super.copyFrom(value, info);
        config = (Config) ChartMath.copyObject(other.config, info);
    }

    public RowFormat getRowFormat()
    {
        return rowFormat;
    }

    public ColumnFormat getColumnFormat()
    {
        return columnFormat;
    }

    /**
     * The smallest value of the data, in the x direction (categories) or the values direction.
     */
    public double getMin(boolean x)
    {
        return min[x ? 0 : 1];
    }

    public double getMax(boolean x)
    {
        return max[x ? 0 : 1];
    }

    /**
     * Like getMin, but including what the element adds around its data (error bars, stacked
     * totals, trend lines).
     */
    public double getOuterMin(boolean x)
    {
        return Double.isNaN(outerMin[x ? 0 : 1]) ? getMin(x) : outerMin[x ? 0 : 1];
    }

    public double getOuterMax(boolean x)
    {
        return Double.isNaN(outerMax[x ? 0 : 1]) ? getMax(x) : outerMax[x ? 0 : 1];
    }

    /**
     * Sets the range of the data in one direction; the outer range grows to hold it.
     */
    public void setRange(boolean x, double low, double high, double outerLow, double outerHigh)
    {
        int i = x ? 0 : 1;
        min[i] = low;
        max[i] = high;
        outerMin[i] = Double.isNaN(outerLow) ? low : Math.min(low, outerLow);
        outerMax[i] = Double.isNaN(outerHigh) ? high : Math.max(high, outerHigh);
    }

    /**
     * Whether the formats are the automatic ones. With lineOnly only the border line counts.
     */
    public boolean isDefault(boolean lineOnly)
    {
        boolean lineDefault = columnFormat.isAuto() && columnFormat.isVisible();
        return lineOnly ? lineDefault : lineDefault && rowFormat.isDefault();
    }

    /**
     * Back to automatic formats. With lineOnly the area is kept.
     */
    public void restoreDefaults(boolean lineOnly)
    {
        columnFormat.resetLine();
        columnFormat.setVisible(true);
        if (!lineOnly)
            rowFormat.reset();
    }

    /**
     * Takes the fill and line given in a snapshot.
     */
    public void apply(Snapshot snapshot)
    {
        snapshot.applyFill(rowFormat);
        snapshot.applyLine(columnFormat);
    }

    /**
     * Writes the formats into a snapshot, with the counts of its primary and secondary entries,
     * the kind of record and the limit of the entries written.
     */
    public void write(Snapshot snapshot, int primaryCount, int kind, int secondaryCount, int limit)
    {
        snapshot.writeFill(rowFormat);
        snapshot.writeLine(columnFormat);
        snapshot.setCounts(primaryCount, kind, secondaryCount, limit);
    }
}
