package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.Visitor;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.textlayout.ClipRect;

/**
 * An axis group of a chart (0 primary, 1 secondary): its category, value and series axes, the
 * chart groups (blocks) plotted on them, one per chart type, and the position of its plot.
 */
public class SheetState extends AbstractArray
{
    private Worksheet view;
    private int index;
    private RowStyle categoryAxis;
    private ColumnStyle valueAxis;
    private HeaderItem seriesAxis;
    private NestedArray blocks;
    private PageSetup position;
    private ClipRect range;
    private boolean extended;
    private boolean sourceLinked = true;
    private boolean changed;
    private boolean layoutValid;

    SheetState(Worksheet view, int index)
    {
        this.view = view;
        this.index = index;
        blocks = new NestedArray(Block.class);
        position = new PageSetup();
        range = new ClipRect();
    }

    protected SheetState(SheetState source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        SheetState other = (SheetState) value;
        index = other.index;
        extended = other.extended;
        sourceLinked = other.sourceLinked;
        view = (Worksheet) ChartMath.copyObject(other.view, info);
        super.copyFrom(value, info);
        position = (PageSetup) ChartMath.copy(other.position, info);
        range = (ClipRect) ChartMath.copy(other.range, info);
        categoryAxis = (RowStyle) ChartMath.copy(other.categoryAxis, info);
        valueAxis = (ColumnStyle) ChartMath.copy(other.valueAxis, info);
        seriesAxis = (HeaderItem) ChartMath.copy(other.seriesAxis, info);
        blocks = (NestedArray) ChartMath.copy(other.blocks, info);
    }

    /**
     * Creates the three axes and drops the chart groups.
     */
    public void initialize()
    {
        categoryAxis = new RowStyle(this);
        valueAxis = new ColumnStyle(this);
        seriesAxis = new HeaderItem(this);
        blocks.clear();
        position.setAutoLayout(true);
        changed = true;
    }

    public int getIndex()
    {
        return index;
    }

    public Worksheet getView()
    {
        return view;
    }

    public Worksheet getWorksheet()
    {
        return view;
    }

    Config getConfig()
    {
        return view.workbook;
    }

    /** The number of the axis group; chart groups number their series within it. */
    public int getKindValue()
    {
        return index;
    }

    public PageSetup getPosition()
    {
        return position;
    }

    /** The rectangle the plot of this group was last laid out in. */
    public ClipRect getRange()
    {
        return range;
    }

    public RowStyle getCategoryAxis()
    {
        return categoryAxis;
    }

    public ColumnStyle getValueAxis()
    {
        return valueAxis;
    }

    public HeaderItem getSeriesAxis()
    {
        return seriesAxis;
    }

    public CellPane getCellPane()
    {
        return categoryAxis;
    }

    public RowStyle getRowStyle()
    {
        return categoryAxis;
    }

    public RowHeaderPane getHeaderPane()
    {
        return valueAxis;
    }

    public RowHeaderPane getRowHeaderPane()
    {
        return valueAxis;
    }

    public ColumnStyle getRowPane()
    {
        return valueAxis;
    }

    public HeaderItem getHeaderItem()
    {
        return seriesAxis;
    }

    public int getBlockCount()
    {
        return blocks.size();
    }

    public Block getBlock(int i)
    {
        return (Block) blocks.get(i);
    }

    public int getGroupCount()
    {
        return getBlockCount();
    }

    public Block getGroup(int i)
    {
        return getBlock(i);
    }

    /**
     * The chart group of the given chart type, created when the group has none yet.
     */
    public Block getBlock(short type)
    {
        for (int i = 0; i < blocks.size(); ++i)
        {
            Block block = getBlock(i);
            if (block.getKind() == type)
                return block;
        }
        return createBlock(type);
    }

    /**
     * Adds a chart group of the given type; the groups stay sorted so that areas are drawn
     * behind bars and bars behind lines.
     */
    public Block createBlock(short type)
    {
        Block block = new Block(this);
        block.setKind(type);
        // a new pie, doughnut or pie of pie gives each point a colour of its own
        block.varyColors = type == 6 || type == 7 || type == 10;
        blocks.add(block);
        blocks.sort();
        markChanged(true);
        return block;
    }

    /** The first chart group, the one that sets the chart's type. */
    public Block getActiveBlock()
    {
        return blocks.size() > 0 ? getBlock(0) : getBlock(view.workbook.getChartType());
    }

    /**
     * Puts a series into the chart group of the given type; an empty group it leaves is
     * removed.
     */
    public void add(CellBorderInfo series, short type)
    {
        Block target = getBlock(type);
        target.addChild(series);
        removeEmptyBlocks(target);
        markChanged(true);
    }

    public void addColumn(CellBorderInfo series, short type)
    {
        add(series, type);
    }

    private void removeEmptyBlocks(Block keep)
    {
        for (int i = blocks.size(); i-- > 0;)
        {
            Block block = getBlock(i);
            if (block != keep && block.getChildCount() == 0)
                blocks.remove(block);
        }
    }

    /** No series is plotted on this group. */
    public boolean isEmpty()
    {
        for (int i = 0; i < blocks.size(); ++i)
            if (getBlock(i).getChildCount() > 0)
                return false;
        return true;
    }

    public boolean isDefault()
    {
        return position.isAutoLayout() && categoryAxis.isEnabled() && valueAxis.isEnabled();
    }

    /** Bars run sideways, so the category axis is vertical. */
    public boolean isHorizontal()
    {
        Block block = blocks.size() > 0 ? getBlock(0) : null;
        return block != null && block.getKind() == 4;
    }

    public boolean isProtected()
    {
        return view.isLocked();
    }

    public boolean isSourceLinked()
    {
        return sourceLinked;
    }

    public void setExtended(boolean extended)
    {
        this.extended = extended;
        markChanged(true);
    }

    public boolean isExtended()
    {
        return extended;
    }

    /**
     * The smallest or largest value of the series plotted on this group; log scales skip values
     * of 0 and below. NaN when there is nothing to scan.
     */
    public double getDataExtreme(boolean min, boolean log)
    {
        double result = Double.NaN;
        for (int i = 0; i < blocks.size(); ++i)
        {
            Block block = getBlock(i);
            for (int j = 0; j < block.getChildCount(); ++j)
            {
                CellBorderInfo series = block.getChildAt(j);
                if (!series.active)
                    continue;
                int count = series.getPointCount();
                for (int k = 0; k < count; ++k)
                {
                    DataPoint p = series.getValueAt(k);
                    if (!p.hasValue())
                        continue;
                    double v = p.getValue();
                    if (log && v <= 0)
                        continue;
                    if (Double.isNaN(result) || (min ? v < result : v > result))
                        result = v;
                }
            }
        }
        return result;
    }

    public void accept(Visitor visitor)
    {
        for (int i = 0; i < blocks.size(); ++i)
            visitor.visit(getBlock(i));
    }

    /**
     * Adds the legend entries of the trend lines and extra entries of this group.
     */
    public void addEntries(ContainerCell legend)
    {
        for (int i = 0; i < blocks.size(); ++i)
        {
            Block block = getBlock(i);
            for (int j = 0; j < block.getChildCount(); ++j)
                block.getChildAt(j).addTrendLineEntries(legend);
        }
    }

    /** Drops the chart groups. */
    public void clear()
    {
        blocks.clear();
        markChanged(true);
    }

    /**
     * Fits the automatic scales of the axes to the data.
     */
    public void fitToData()
    {
        if (categoryAxis.axisObject != null)
            categoryAxis.axisObject.refreshAll();
        if (valueAxis.axisObject != null)
            valueAxis.axisObject.refreshAll();
    }

    public void invalidateCache()
    {
        layoutValid = false;
        categoryAxis.primary.cache.clear();
        valueAxis.primary.cache.clear();
    }

    public void invalidate(boolean layout)
    {
        layoutValid = false;
        if (layout)
            markChanged(true);
    }

    public void refresh()
    {
        for (int i = 0; i < blocks.size(); ++i)
            getBlock(i).refresh();
        invalidateCache();
    }

    public void relayout()
    {
        categoryAxis.setDirty(true);
        valueAxis.setDirty(true);
        seriesAxis.setDirty(true);
    }

    /**
     * Sets the changed flag of every chart group.
     */
    public void setFlags(boolean flag)
    {
        for (int i = 0; i < blocks.size(); ++i)
            getBlock(i).setFlagB(flag);
    }

    /**
     * Follows a change of the chart type from type from to type to.
     */
    public void resize(short from, short to, boolean reset, boolean update)
    {
        for (int i = 0; i < blocks.size(); ++i)
        {
            Block block = getBlock(i);
            if (block.getKind() == from || reset)
                block.setKind(to);
        }
        if (update)
            markChanged(true);
    }

    /** Re-reads the sizes that depend on the fonts and the plot. */
    public void updateMeasures()
    {
        invalidateCache();
        markChanged(true);
    }

    /** After a change of the series or their types. */
    public void update()
    {
        removeEmptyBlocks(null);
        markChanged(true);
    }

    /**
     * Remembers that the group changed and tells the document.
     */
    public void markChanged(boolean layout)
    {
        changed = true;
        if (layout)
            layoutValid = false;
        Config config = view != null ? view.workbook : null;
        if (config != null)
            config.markDirty(true);
    }

    public boolean isChanged()
    {
        return changed;
    }

    public boolean isLayoutValid()
    {
        return layoutValid;
    }

    /**
     * Fills the label cache of an axis of this group (0 categories, else values) with one list
     * of cells: the category names of the data, or nothing for a value axis (its labels are its
     * ticks).
     */
    public void loadLabels(int axis, int group, com.mirafen.collation.NestedArray cache)
    {
        cache.clear();
        if (axis != 0)
            return;
        ChartData data = getConfig().getChartData();
        com.mirafen.collation.NestedArray labels = new com.mirafen.collation.NestedArray(com.mirafen.collation.Cell.class);
        for (int i = 0; i < data.getCategoryCount(); i++)
            labels.add((Object) new com.mirafen.collation.Cell(data.getCategory(i)));
        cache.add((Object) labels);
    }
}
