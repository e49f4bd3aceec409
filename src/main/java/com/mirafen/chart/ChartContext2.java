package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * An axis of an axis group: its kind (category, value or series), its line, tick marks, grid
 * lines and label formats, the scale object that maps values to positions, and the title.
 * CellPane/RowStyle (category), RowHeaderPane/ColumnStyle (value) and HeaderItem (series) are
 * the three kinds.
 */
public abstract class ChartContext2 extends AbstractArray
{
    public static final short CATEGORY = 0;
    public static final short VALUE = 1;
    public static final short SERIES = 2;

    /** An on/off switch of the axis (labels shown, insets used, custom text). */
    public static class Toggle
    {
        public boolean enabled = true;

        public boolean isEnabled()
        {
            return enabled;
        }
    }

    /** What changed in one direction of the axis: 0 nothing, 1 layout, 2 everything. */
    public static class ChangeState
    {
        public int change;
    }

    /** Labels measured for one direction, dropped when the text changes. */
    public static class LabelCache
    {
        public final java.util.Vector cache = new java.util.Vector();
    }

    /** The title of the axis. */
    public static class Title
    {
        public final com.mirafen.format.TextFormat format = new com.mirafen.format.TextFormat();
        public boolean locked;

        public boolean isLocked()
        {
            return locked;
        }
    }

    /** The axis group this axis belongs to. */
    public SheetState owner;
    /** Same as owner: the group is told of changes and asked to lay out again. */
    public SheetState container;
    public SheetState layoutState;

    public ColumnFormat lineFormat;
    public RowFormat areaFormat;
    public RowFormat fillFormat;
    public BlockFormat textFormat;
    public BlockStyle majorGridlines;
    public BlockStyle minorGridlines;
    public CellBorder majorTicks;
    public CellBorder minorTicks;
    public CellBorder defaultBorder;

    /** Text format of the tick labels; labels is the same object. */
    public LayoutModel layer;
    public LayoutModel labels;
    /** Format of the axis title text; title is the same object. */
    public LayoutModel format;
    public LayoutModel title;
    public Title component;

    public Toggle labelOptions = new Toggle();
    public Toggle text = new Toggle();
    public Toggle insets = new Toggle();
    public ChangeState rowState = new ChangeState();
    public ChangeState colState = new ChangeState();
    public LabelCache primary = new LabelCache();
    public LabelCache secondary = new LabelCache();

    /** The scale: values or categories to positions. */
    public ChartObject axisObject;

    private AxisScale dateScale;
    private Bounds2 valueOptions;
    private short kind;
    private short scaleType;
    private boolean enabled = true;
    private boolean frozen;
    private boolean dirty;
    private boolean flag;
    private boolean borderEnabled;
    private boolean lineVisible = true;

    protected ChartContext2(SheetState owner, short kind)
    {
        this.owner = container = layoutState = owner;
        this.kind = kind;
        Config config = owner.getConfig();
        lineFormat = new ColumnFormat();
        areaFormat = new RowFormat();
        fillFormat = new RowFormat();
        textFormat = new BlockFormat(null);
        majorGridlines = new BlockStyle(owner.getView());
        minorGridlines = new BlockStyle(owner.getView());
        majorTicks = defaultBorder = new CellBorder(this);
        minorTicks = new CellBorder(this);
        layer = labels = new TypedCell(config, (short) 0);
        format = title = new TypedCell(config, (short) 1);
        component = new Title();
        axisObject = createScale((short) 0);
        reset();
    }

    protected ChartContext2(ChartContext2 source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        ChartContext2 other = (ChartContext2) value;
        kind = other.kind;
        scaleType = other.scaleType;
        enabled = other.enabled;
        frozen = other.frozen;
        borderEnabled = other.borderEnabled;
        lineVisible = other.lineVisible;
        lineFormat = (ColumnFormat) ChartMath.copy(other.lineFormat, info);
        areaFormat = (RowFormat) ChartMath.copy(other.areaFormat, info);
        fillFormat = (RowFormat) ChartMath.copy(other.fillFormat, info);
        textFormat = (BlockFormat) ChartMath.copy(other.textFormat, info);
        majorGridlines = (BlockStyle) ChartMath.copy(other.majorGridlines, info);
        minorGridlines = (BlockStyle) ChartMath.copy(other.minorGridlines, info);
        majorTicks = defaultBorder = (CellBorder) ChartMath.copy(other.majorTicks, info);
        minorTicks = (CellBorder) ChartMath.copy(other.minorTicks, info);
        layer = labels = (LayoutModel) ChartMath.copy(other.layer, info);
        format = title = (LayoutModel) ChartMath.copy(other.format, info);
        component = other.component;
        labelOptions.enabled = other.labelOptions.enabled;
        text.enabled = other.text.enabled;
        insets.enabled = other.insets.enabled;
        super.copyFrom(value, info);
        owner = container = layoutState = (SheetState) ChartMath.copyObject(other.owner, info);
        axisObject = (ChartObject) ChartMath.copy(other.axisObject, info);
        dateScale = (AxisScale) ChartMath.copy(other.dateScale, info);
        valueOptions = (Bounds2) ChartMath.copy(other.valueOptions, info);
    }

    /**
     * The scale object of the given scale type: 0 the axis' own (categories or values), 1 values,
     * 2 dates.
     */
    ChartObject createScale(short type)
    {
        ChartObject scale;
        switch (type)
        {
            case 1:
                scale = new AxisScale2(this);
                break;
            case 2:
                return getDateScale();
            default:
                scale = kind == VALUE ? (ChartObject) new AxisScale2(this) : new FixedLayout(this);
        }
        // a new scale starts with its automatic defaults
        scale.loadFlags();
        return scale;
    }

    /**
     * Axis shown, line and grid lines automatic, ticks outside.
     */
    public void reset()
    {
        enabled = true;
        frozen = false;
        lineVisible = true;
        lineFormat.resetLine();
        lineFormat.setVisible(true);
        areaFormat.setNone();
        fillFormat.setNone();
        majorGridlines.reset();
        majorGridlines.visible = kind == VALUE;
        minorGridlines.reset();
        minorGridlines.visible = false;
        rowState.change = 2;
        colState.change = 2;
    }

    public short getKind()
    {
        return kind;
    }

    public short getAxisType()
    {
        return kind;
    }

    public boolean isCategoryAxis()
    {
        return kind == CATEGORY;
    }

    public boolean isValueAxis()
    {
        return kind == VALUE;
    }

    public boolean isSeriesAxis()
    {
        return kind == SERIES;
    }

    /**
     * Changes how the axis is scaled: 0 categories, 1 values (scatter), 2 dates.
     */
    public void setScaleType(short type)
    {
        if (scaleType != type || axisObject == null)
        {
            scaleType = type;
            axisObject = createScale(type);
            setDirty(true);
        }
    }

    public short getScaleType()
    {
        return scaleType;
    }

    private AxisScale getDateScale()
    {
        if (dateScale == null)
            dateScale = new AxisScale(this);
        return dateScale;
    }

    /**
     * The options of a category axis (crossing, label and tick frequency, between categories);
     * the date scale of the axis keeps them, so they hold when the axis is switched to dates.
     */
    public SeriesFormat getCategoryOptions()
    {
        return getDateScale();
    }

    /** The options of a value axis as read from a file. */
    public Bounds2 getValueOptions()
    {
        if (valueOptions == null)
            valueOptions = new Bounds2(owner.getConfig());
        return valueOptions;
    }

    /** The scale of a date axis; the axis is switched to dates. */
    public AxisScale getDateOptions()
    {
        setScaleType((short) 2);
        return getDateScale();
    }

    /**
     * How the axis is laid out in a 3-D plot: 0 by categories, 1 by values, 2 by dates (the
     * scale type), 3 by series.
     */
    public short getFormat()
    {
        return kind == SERIES ? 3 : scaleType;
    }

    // ---------------------------------------------------------------- the axis as the 3-D plot reads it

    /** The axis shows dates. */
    public boolean isTimeScale()
    {
        return scaleType == 2;
    }

    /** The value scale of a value axis (or of a category axis that shows values). */
    private AxisScale2 getValueScale()
    {
        return axisObject instanceof AxisScale2 ? (AxisScale2) axisObject : null;
    }

    /** The ends of a value axis follow the data. */
    public boolean isAutoRange()
    {
        Bounds2 options = valueOptions;
        return options == null || options.autoMinimum && options.autoMaximum;
    }

    /** The smallest value the axis shows (0 for categories and series). */
    public double getMinimum()
    {
        AxisScale2 scale = getValueScale();
        return scale != null ? scale.minValue : 0;
    }

    /** The largest value the axis shows (the count for categories and series). */
    public double getMaximum()
    {
        AxisScale2 scale = getValueScale();
        return scale != null ? scale.maxValue : getCount();
    }

    /**
     * Where v lies between the ends of the axis, 0 at the start and 1 at the end; with clamp
     * values outside are put at the nearer end.
     */
    public double normalize(double v, boolean clamp)
    {
        double min = getMinimum(), max = getMaximum();
        double n = max > min ? (v - min) / (max - min) : 0;
        return clamp ? Math.max(0, Math.min(1, n)) : n;
    }

    /** The value where the other axis crosses this one: 0 within the range, else its nearer end. */
    public double getCrossing()
    {
        double min = getMinimum(), max = getMaximum();
        if (valueOptions != null && !valueOptions.autoCross)
            return valueOptions.crossAtMax ? max : valueOptions.crossesAt;
        return Math.max(min, Math.min(0, max));
    }

    /** Point i of series s of the axis group. */
    public ChartSeries getPoint(int s, int i)
    {
        return owner.getView().getColumn(s).getOrCreateSeries(i);
    }

    /** The values the labels of the axis stand at: the major steps of a value scale, else 0 to count - 1. */
    public java.util.List<Double> getValues()
    {
        java.util.ArrayList<Double> values = new java.util.ArrayList<Double>();
        AxisScale2 scale = getValueScale();
        if (scale != null)
        {
            double step = scale.majorStep > 0 ? scale.majorStep : Math.max(scale.maxValue - scale.minValue, 1);
            for (double v = scale.minValue; v <= scale.maxValue + step / 2 && values.size() < 1000; v += step)
                values.add(v);
        }
        else
        {
            for (int i = 0; i < getCount(); i++)
                values.add((double) i);
        }
        return values;
    }

    /** The text of the label at value v: the category or series name, or the value. */
    public String getLabelText(double v)
    {
        Worksheet sheet = owner.getView();
        int i = (int) Math.round(v);
        switch (kind)
        {
            case CATEGORY:
                if (getValueScale() == null)
                    return sheet.workbook.getChartData().getCategory(i);
                break;
            case SERIES:
                return i >= 0 && i < sheet.getColumnCount() ? sheet.getColumn(i).getName() : "";
            default:
                break;
        }
        if (Math.abs(v) < 1e-12)
            v = 0;
        if (v == Math.rint(v) && Math.abs(v) < 1e15)
            return Long.toString((long) v);
        String s = Double.toString(Math.round(v * 1e6) / 1e6);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** Categories on a category axis, series on a series axis, 0 on a value axis. */
    public int getCount()
    {
        Worksheet sheet = owner.getView();
        switch (kind)
        {
            case CATEGORY:
                return sheet.getPointTotal();
            case SERIES:
                return sheet.getColumnCount();
            default:
                return 0;
        }
    }

    /**
     * The smallest value plotted on the axis group; log scales ignore values of 0 and below.
     */
    public double getDataMin(boolean log)
    {
        return owner.getDataExtreme(true, log);
    }

    public double getDataMax(boolean log)
    {
        return owner.getDataExtreme(false, log);
    }

    public Config getSettings()
    {
        return owner.getConfig();
    }

    public SheetState getOwnerSettings()
    {
        return owner;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        if (this.enabled != enabled)
        {
            this.enabled = enabled;
            setDirty(true);
        }
    }

    public boolean isFrozen()
    {
        return frozen;
    }

    public void setFrozen(boolean frozen)
    {
        this.frozen = frozen;
    }

    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    public boolean getFlag()
    {
        return flag;
    }

    /**
     * Marks the axis for a new layout and tells the group.
     */
    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
        if (dirty)
        {
            rowState.change = 2;
            colState.change = 2;
            primary.cache.clear();
            secondary.cache.clear();
            owner.markChanged(true);
        }
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public boolean isBorderEnabled()
    {
        return borderEnabled;
    }

    public boolean isLineVisible()
    {
        return lineVisible && lineFormat.isVisible();
    }

    public void setLineVisible(boolean visible)
    {
        lineVisible = visible;
    }

    public boolean hasComponent()
    {
        return component != null;
    }

    public Toggle getText()
    {
        return text;
    }

    public Toggle getInsets()
    {
        return insets;
    }

    /** Takes the fill and line of a snapshot of formats. */
    public void applySnapshotStyle(Snapshot snapshot)
    {
        snapshot.applyFill(areaFormat);
        snapshot.applyLine(lineFormat);
    }

    /** The room kept free before the minimum (false) or after the maximum (true) of the axis. */
    public double marginMin, marginMax;

    public double getMargin(boolean max)
    {
        return max ? marginMax : marginMin;
    }

    /** The axis is laid out again. */
    public void invalidate()
    {
        setDirty(true);
    }

    /** The axis is there to be formatted: enabled. */
    public boolean isValid()
    {
        return isEnabled();
    }

    /** The range of tick labels the scale shows, and their style. */
    public int labelStart, labelEnd;
    public short labelStyle;

    /** The scale shows its labels from start to end in the style. */
    public void arrange(int start, int end, short style)
    {
        if (labelStart != start || labelEnd != end || labelStyle != style)
        {
            labelStart = start;
            labelEnd = end;
            labelStyle = style;
            setDirty(true);
        }
    }
}
