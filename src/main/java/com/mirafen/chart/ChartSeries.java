package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.Visitor;

/**
 * One data point of a series: its value as read from the data, its format (fill, line, marker,
 * pie explosion, label), and the ranges the layout computes for it (value range with x, low and
 * high; display bounds with the shown values or percentages).
 */
public class ChartSeries extends AbstractArray
{
    /**
     * A value of the point shown in a label, which may follow another cell (the total of a pie).
     */
    public static class Field
    {
        private Cell link;
        private double value = Double.NaN;

        public void link(Cell cell)
        {
            link = cell;
        }

        public void setNumber(double value)
        {
            this.value = value;
            link = null;
        }

        public double getNumber()
        {
            return link != null ? link.getNumber() : value;
        }
    }

    private CellBorderInfo series;
    private int index;

    /** The legend entry of the point, when each point has its own colour. */
    public LegendEntry legendEntry;
    /** The data label of the point. */
    public ChartCell label;

    public BorderState border;
    public ValueTracker layout;
    /** Counted into the shown total of a pie. */
    public boolean included = true;

    private PointFormat format;
    private Bounds2 frame;
    private CellBorder marker;
    private short explosion;
    private boolean explosionSet;
    private boolean pointOverride;
    private boolean labelOverride;
    private boolean extraEntries;
    private boolean highlighted;
    private Object view;
    private Object tag;

    private final Bounds valueRange = new Bounds();
    private final Bounds displayBounds = new Bounds();
    private final Field[] fields = {new Field(), new Field()};
    private double baseValue;
    private boolean valueValid;
    private double value;

    public ChartSeries(CellBorderInfo series, int index)
    {
        this.series = series;
        this.index = index;
        legendEntry = new LegendEntry(series, LegendEntry.POINT, index);
        label = new ChartCell(series.getConfig());
    }

    LegendEntry getLegendEntry()
    {
        legendEntry.bind(series, index);
        return legendEntry;
    }

    protected ChartSeries(ChartSeries source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        ChartSeries other = (ChartSeries) value;
        index = other.index;
        included = other.included;
        explosion = other.explosion;
        explosionSet = other.explosionSet;
        pointOverride = other.pointOverride;
        labelOverride = other.labelOverride;
        extraEntries = other.extraEntries;
        border = (BorderState) ChartMath.copy(other.border, info);
        layout = new ValueTracker();
        layout.setOffset(other.layout.getOffsetX(), other.layout.getOffsetY());
        format = (PointFormat) ChartMath.copy(other.format, info);
        frame = (Bounds2) ChartMath.copy(other.frame, info);
        marker = (CellBorder) ChartMath.copy(other.marker, info);
        super.copyFrom(value, info);
        series = (CellBorderInfo) ChartMath.copyObject(other.series, info);
        legendEntry = new LegendEntry(series, LegendEntry.POINT, index);
        legendEntry.copyFrom(other.legendEntry, info);
        label = new ChartCell(other.label, info);
    }

    /**
     * Creates the formats of a new point, all automatic.
     */
    public void initialize()
    {
        border = new BorderState(series);
        layout = new ValueTracker();
        format = new PointFormat(series.getWorksheet());
        frame = new Bounds2(series.getConfig());
        refreshFlags();
    }

    public CellBorderInfo getSeries()
    {
        return series;
    }

    /** The number of the point in its series. */
    public int getIndex()
    {
        return index;
    }

    /** The category position of the point. */
    public int getPosition()
    {
        return index;
    }

    /** The number that picks the automatic colour of the point. */
    public int getFormatIndex()
    {
        return series.isVaryColors() ? index : series.getFormatIndex();
    }

    /** Order of the point in a pie label run; 0 for the points of the first plot. */
    public int getOrder()
    {
        return series.isInSecondPlot(index) ? 1 : 0;
    }

    public PointFormat getFormat()
    {
        return format;
    }

    public Bounds2 getFrame()
    {
        return frame;
    }

    public Bounds2 getBounds()
    {
        return frame;
    }

    public CellBorder getMarkerFormat()
    {
        if (marker == null)
            marker = new CellBorder(series.getCellPane());
        return marker;
    }

    public CellBorder getMarker()
    {
        return getMarkerFormat();
    }

    public Object getView()
    {
        return view;
    }

    public void setView(Object view)
    {
        this.view = view;
    }

    public Object getTag()
    {
        return tag;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    /** The label text of the point: its value as shown by the series' number format. */
    public String getLabel()
    {
        return isEmpty() ? "" : series.formatValue(getValue(false));
    }

    /**
     * The value of the point; an empty or error cell reads as 0 when zeroForBlank is set and as
     * NaN otherwise.
     */
    /** The value of the point as plotted; an empty point reads as NaN. */
    public double getValue()
    {
        return getValue(false);
    }

    public double getValue(boolean zeroForBlank)
    {
        if (!valueValid)
        {
            value = series.getModelValue(index);
            valueValid = true;
        }
        if (Double.isNaN(value))
            return zeroForBlank ? 0 : Double.NaN;
        return value;
    }

    /** The value a slice of a pie stands for: negative values count as their size. */
    public double getPieValue()
    {
        return isEmpty() || !included ? 0 : Math.abs(getValue(true));
    }

    /** The value of the series under this one in a stack. */
    public double getBaseValue()
    {
        return baseValue;
    }

    /** The share of the point in its series' total (pies). */
    public double getTotal()
    {
        return getPieValue();
    }

    public boolean isEmpty()
    {
        return Double.isNaN(getValue(false));
    }

    /** A blank point is shown as a gap. */
    public boolean isBlank()
    {
        return isEmpty();
    }

    public boolean isHidden()
    {
        return !series.active;
    }

    public boolean isShown()
    {
        return series.active;
    }

    /** Shown and with a value. */
    public boolean isPlotted()
    {
        return isShown() && !isEmpty();
    }

    public boolean isHighlighted()
    {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted)
    {
        this.highlighted = highlighted;
    }

    public Bounds getValueRange()
    {
        return valueRange;
    }

    /** The bounds labels show: the value range, with a low end of its own when one was set. */
    public Bounds getDisplayBounds()
    {
        displayBounds.syncFrom(valueRange);
        return displayBounds;
    }

    public Field getField(int i)
    {
        return fields[i];
    }

    public short getExplosion()
    {
        return explosionSet ? explosion : series.getExplosion();
    }

    public void setExplosion(short explosion)
    {
        this.explosion = explosion;
        explosionSet = true;
        pointOverride = true;
    }

    public boolean hasExplosion()
    {
        return explosionSet;
    }

    public boolean hasArea()
    {
        return format != null && !format.areaFormat.isAuto();
    }

    public boolean hasLine()
    {
        return format != null && !format.lineFormat.isAuto();
    }

    public boolean hasMarker()
    {
        return marker != null;
    }

    /** The point has a format of its own. */
    public boolean hasPointOverrides()
    {
        return pointOverride || hasArea() || hasLine() || hasMarker();
    }

    public boolean hasLabelOverrides()
    {
        return labelOverride;
    }

    public boolean hasExtraEntries()
    {
        return extraEntries;
    }

    /** The categories of the series, as a reference for the axis labels. */
    public com.mirafen.core.ValueRef getCategoriesRef()
    {
        return series.getCategoriesRef();
    }

    public com.mirafen.core.ValueRef getValuesRef()
    {
        return series.getValuesRef();
    }

    public void applyTo(Visitor visitor)
    {
        visitor.visit(layout);
        border.applyTo(visitor);
    }

    /** Drops the format of the point, which then follows its series again. */
    public void clear()
    {
        explosionSet = false;
        pointOverride = false;
        labelOverride = false;
        marker = null;
        format.reset();
        frame.restoreDefaults(false);
        border.restoreDefaults();
        layout.clear();
    }

    /** The value is read again from the data. */
    public void clearCache()
    {
        valueValid = false;
        border.clearCache();
    }

    public void refreshBounds()
    {
        valueValid = false;
        valueRange.setX(index);
        displayBounds.clearLowSet();
    }

    public void refreshFlags()
    {
        included = true;
        highlighted = false;
    }

    /**
     * Reads the point again; renderFirst and renderSecond say which of the two plots of a pie of
     * pie are shown.
     */
    public void reload(boolean renderFirst, boolean renderSecond)
    {
        valueValid = false;
        boolean second = series.isInSecondPlot(index);
        included = second ? renderSecond : renderFirst;
    }

    public void resetLayout()
    {
        layout.reset();
        border.resetLayout();
    }

    public void updateLayout()
    {
        layout.update();
        border.updateLayout();
    }

    public void resize(short from, short to, boolean reset)
    {
        border.resize(from, to, reset);
    }

    /** How much room the label of the point asks for in a crowded pie: its value. */
    public double weight()
    {
        return getPieValue();
    }

    /**
     * The paint of the point as the pie draws it.
     */
    public class Style
    {
        public com.mirafen.textlayout.Paint getFill()
        {
            return format.getFill().resolve(getFormatIndex());
        }

        /** Drawn with a solid fill. */
        public boolean isOpaque()
        {
            return format.getFill().isVisible();
        }
    }

    private final Style style = new Style();

    public Style getStyle()
    {
        return style;
    }

    /** The point may not be moved by dragging. */
    public boolean locked;

    /** The size the point takes in a stack: its value, 0 for a blank. */
    public double getSize()
    {
        return getValue(true);
    }
}
