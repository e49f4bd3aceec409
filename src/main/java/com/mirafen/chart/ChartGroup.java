/*
 * Keeps one ChartContext per point of an attached series and routes layout, drawing, hit testing,
 * selection and record writing through those contexts. attach stores the series, grows the item
 * list to the point count and binds each context to its point, and most other methods read chart
 * or items after that. Points, bounds and clipping come from the series and from the sheet's
 * layout engine. Each context's entry is the ChartItem that draws and hit-tests one point. Many
 * hooks here are empty or return fixed values for a plain group.
 */
package com.mirafen.chart;

import com.mirafen.collation.NestedArray;
import com.mirafen.collation.ObjectArray;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.PointList;
import com.mirafen.textlayout.Record;
import com.mirafen.textlayout.ShapeCollector;
import com.mirafen.textlayout.SizeProvider;

/**
 * A group of chart items, one for each point of the attached chart.
 */
public class ChartGroup implements ChartElement
{
    /**
     * Supplies the workbook, metrics, layout engine and label drawing; the no-argument constructor
     * leaves it null, so those calls need it set first.
     */
    public GridView sheet;
    public CellBorderInfo chart;
    /**
     * Holds ChartContext objects in point order; after attach, context i is bound to point i.
     */
    private ObjectArray items;

    public ChartGroup(GridView sheet)
    {
        this.sheet = sheet;
        items = new ObjectArray(ChartContext.class);
    }

    ChartGroup()
    {
        this(null);
    }

    void assignChart(CellBorderInfo chart)
    {
        this.chart = chart;
    }

    public void updateAll(ClipRect renderContext)
    {
        // Walks from the last item down to index zero, and each entry refreshes itself against the
        // same render context.
        int i = getItemCount();

        while (i-- > 0)
        {
            ChartItem item = getEntry(i);
            item.update(renderContext);
        }
    }

    public boolean accepts(CellBorderInfo chart)
    {
        return true;
    }

    /**
     * Stores item as the hit result when the state targets anything, the owner of the series, or
     * the tag of any bound point; otherwise the layout engine hit-tests the whole group instead.
     */
    public void hitTestEntry(CellEditState state, ChartItem item)
    {
        boolean isIncluded;
        Object tag = state.getTarget();

        if (state.isAnyTarget() || tag == this.chart.getOwner())
        {
            isIncluded = true;
        }
        else
        {
            isIncluded = false;

            for (int i = 0; i < getItemCount(); i++)
            {
                if (tag == getPoint(i).getTag())
                {
                    isIncluded = true;
                    break;
                }
            }
        }

        if (isIncluded)
            state.setResult(item);
        else
        {
            Layout drawer = getDrawer();
            drawer.hitTest(state, this);
        }
    }

    /**
     * Unlike hitTestEntry, compares the target with the series and point objects themselves, not
     * with their owner or tags; a null item or no match leaves the group itself as the result.
     */
    public void hitTestItem(CellEditState state, ChartContext item)
    {
        boolean isIncluded = false;

        if (item != null)
        {
            Object tag = state.getTarget();

            if (state.isAnyTarget() || tag == this.chart)
            {
                isIncluded = true;
            }
            else
            {
                for (int i = 0; i < getItemCount(); i++)
                {
                    if (tag == getPoint(i))
                    {
                        isIncluded = true;
                        break;
                    }
                }
            }
        }

        if (isIncluded)
            state.setResult(item);
        else
            state.setResult(this);
    }

    public ChartContext createItem()
    {
        return new ChartContext(this);
    }

    public ChartItem createEntry(ChartContext pt)
    {
        return new ChartItem(sheet, pt);
    }

    public void onDraw(SizeProvider context)
    {

    }

    public Config getModel()
    {
        return sheet.getWorkbook();
    }

    /**
     * itemAt gives null for an index outside the list, and reading its series then throws
     * NullPointerException.
     */
    public ChartSeries getPoint(int index)
    {
        ChartContext item = itemAt(index);
        return item.series;
    }

    /**
     * Reads straight from the series, so it can differ from getPoint until attach has rebound the
     * items.
     */
    public ChartSeries getChartPoint(int index)
    {
        return chart.getDataPoint(index);
    }

    public ChartContext getItem(int index)
    {
        return itemAt(index);
    }

    /**
     * Joins each item's outline back to the zero line: for item i it adds the outline's first x at
     * height 0, then the outline, then that x at the outline's first y, then that x at 0 again.
     * For example, an outline starting at (40, 120) contributes (40, 0), its own points, (40, 120)
     * and (40, 0).
     */
    public PointList getBounds()
    {
        PointList bounds = new PointList();
        int cnt = getCount();

        for (int i = 0; i < cnt; i++)
        {
            PointList temp = getBoundsAt(i);

            bounds.addPoint(temp.xPoints[0], 0);
            bounds.append(temp);
            bounds.addPoint(temp.xPoints[0], temp.yPoints[0]);
            bounds.addPoint(temp.xPoints[0], 0);
        }

        return bounds;
    }

    public PointList getBoundsAt(int index)
    {
        return null;
    }

    public int getCount()
    {
        return getItemCount();
    }

    public int getIndex()
    {
        // Position of this group in the layout engine's list; isFirst and isLast compare against
        // it.
        Layout col = getDrawer();
        return col.indexOf(this);
    }

    public Legend getPlacement()
    {
        return null;
    }

    public Worksheet getFormat()
    {
        return sheet.getMetrics();
    }

    public Block getSettings()
    {
        return chart.getGroupSettings();
    }

    public Layout getDrawer()
    {
        return sheet.getLayoutEngine();
    }

    public SeriesRange getLayoutInfo()
    {
        return chart.getLayoutRange();
    }

    public SeriesRange getRange(boolean forSorting)
    {
        return chart.getRangeFor(forSorting);
    }

    public int getItemCount()
    {
        return items.size();
    }

    public int getSize()
    {
        return getItemCount();
    }

    public ObjectArray getItems()
    {
        return items;
    }

    public ChartContext itemAt(int index)
    {
        return (ChartContext) items.getOrNull(index);
    }

    public ChartItem getEntry(int index)
    {
        ChartContext item = itemAt(index);
        return (item != null) ? item.entry : null;
    }

    /**
     * Subtracts 90 from the settings rotation: a rotation of 0 gives -90 and a rotation of 90
     * gives 0.
     */
    public int getAngle()
    {
        return getSettings().getRotation() - 90;
    }

    public void setChart(CellBorderInfo chart)
    {
        attach(chart, true);
    }

    public void attach(CellBorderInfo chart, boolean axisReversed)
    {
        this.chart = chart;
        // axisReversed selects which ordering of points the series hands back; setChart and
        // attach(chart) both pass true.
        NestedArray points = this.chart.getPoints(axisReversed);
        int currCount = getItemCount();
        int newCount = points.size();

        // The list is resized only when the count changes; slots from the old count upward get
        // fresh contexts, and existing contexts are kept and rebound below.
        if (currCount != newCount)
        {
            items.setCapacity(newCount, true);

            for (int i = currCount; i < newCount; i++)
            {
                items.set(i, createItem());
            }
        }

        // Read once, so every context is bound with the same display flag.
        boolean isDisplayed = getFormat().isDisplayed();

        // Binding runs for every index, not only for new slots, so existing contexts pick up the
        // current points.
        for (int i = 0; i < newCount; i++)
        {
            ChartContext pt = itemAt(i);
            ChartSeries data = (ChartSeries) points.getOrNull(i);
            pt.bind(data, isDisplayed);
        }
    }

    public boolean isFirst()
    {
        return getIndex() == 0;
    }

    public boolean isVisible()
    {
        return true;
    }

    public boolean isStacked()
    {
        return false;
    }

    public boolean isLast()
    {
        Layout col = getDrawer();
        // With three groups in the engine, the group at index 2 is the last.
        return getIndex() == col.getGroupCount() - 1;
    }

    public boolean isActive()
    {
        return true;
    }

    public boolean isOutOfSync()
    {
        // True after the series gains or loses points, until attach resizes the items again.
        return getItemCount() != chart.getPointCount();
    }

    public boolean isReadOnly()
    {
        return false;
    }

    public boolean isEnabled()
    {
        return true;
    }

    public void onUpdate(SizeProvider ctx)
    {
    }

    public void clearState()
    {
    }

//------------------------------------------------------------------------------------------------

    void writeTo(SizeProvider ctx)
    {
        // The record carries the series index, its kind and the combined outline from getBounds.
        // It is opened on the context only when the group is visible, and each item writes itself
        // with its own outline before the record is closed.
        Record record = new Record(RecordTypes.GROUP);
        record.add(chart.getIndex());
        record.add(chart.getKind());
        record.add(getBounds());

        if (isVisible())
        {
            ctx.beginRecord(record);
            int count = getCount();

            for (int i = 0; i < count; i++)
            {
                PointList entryBounds = getBoundsAt(i);
                getItem(i).write(ctx, entryBounds);
            }

            ctx.endRecord();
        }
    }

    void onHit(CellEditState state)
    {
    }

    void dispatchHit(CellEditState state)
    {
        // Every visible entry under (state.x, state.y) is tested in list order, so where entries
        // overlap, later matches run after earlier ones and can replace their result.
        for (int i = 0; i < getItemCount(); i++)
        {
            ChartItem item = getEntry(i);

            if (item.isVisible() && item.contains(state.x, state.y))
            {
                hitTestEntry(state, item);
            }
        }
    }

    void onClick(CellEditState state)
    {
    }

    void onPrepare(SizeProvider ctx)
    {
    }

    void onDrag(SizeProvider ctx, CellEditState state)
    {
    }

    ClipRect getStyle()
    {
        // Clip rectangle that the layout engine keeps for this series; begin applies it.
        return getDrawer().getClip(chart);
    }

    int countVisible()
    {
        int visible = 0;
        int i = getItemCount();

        while (i-- > 0)
        {
            ChartItem item = getEntry(i);
            if (item.isVisible())
                visible++;
        }

        return visible;
    }

    /**
     * Slots from the array's old size upward receive new empty point lists and existing slots are
     * kept; growing from 2 to 4 fills indexes 2 and 3.
     */
    void ensureSize(NestedArray array, int size)
    {
        int oldSize = array.size();

        if (oldSize != size)
        {
            array.setCapacity(size, true);

            for (int i = oldSize; i < size; i++)
            {
                array.set(i, new PointList());
            }
        }
    }

    void begin(SizeProvider ctx)
    {
        // save and clip must be matched by a call to end, which restores the saved state; a null
        // context skips both steps.
        if (ctx != null)
        {
            ctx.save();
            ctx.clip(getStyle());
        }
    }

    void end(SizeProvider ctx)
    {
        if (ctx != null)
        {
            ctx.restore();
        }
    }

    void paintPoint(SizeProvider ctx, ChartSeries data)
    {
        // The fill is resolved for the point's own format index, and for a highlighted point the
        // paint is highlighted after it has been set.
        ctx.setPaint(data.getFormat().getFill().resolve(data.getFormatIndex()));

        if (data.isHighlighted())
            ctx.getPaint().highlight();
    }

    void paintChart(SizeProvider ctx, CellBorderInfo chart)
    {
        ctx.setPaint(chart.getFormat().getFill().resolve(chart.getFormatIndex()));
    }

    void paintLabel(SizeProvider ctx, ChartSeries data)
    {
        sheet.drawLabel(ctx, data.getFormat().getFont(), data.getFormatIndex(), data.getLabel());
    }

    void copyVisibleTo(ChartBuffer buffer)
    {
        ObjectArray targetArray = buffer.getItems();
        // The target is sized to the visible count first, so the visible entries fill indexes 0 to
        // count-1 in their original order and hidden entries leave no gaps.
        targetArray.setCapacity(countVisible(), true);
        int src = 0;
        int dest = 0;

        while (src < getItemCount())
        {
            ChartItem entry = getEntry(src);

            if (entry.isVisible())
            {
                targetArray.set(dest++, entry);
            }

            src++;
        }
    }

    // ---------------------------------------------------------------- layout passes of the plot

    /** Attaches the group to the series, binding its points in their order. */
    public void attach(CellBorderInfo chart)
    {
        attach(chart, true);
    }

    /** Attaches the group to the series; a non-zero order binds the points in their order. */
    public void attach(CellBorderInfo chart, int order)
    {
        // Any non-zero order, negative values included, counts as true.
        attach(chart, order != 0);
    }

    /** The group shows a series and has an item for each of its points. */
    public boolean isValid()
    {
        // Also false before the first attach, while no series is stored.
        return chart != null && !isOutOfSync();
    }

    /**
     * Takes the format of the series: the labels of the points are measured again when they
     * are next laid out.
     */
    public void applyFormat(CellBorderInfo chart)
    {
        // Walks from the last entry down; contexts that have no entry are skipped.
        for (int i = getItemCount(); i-- > 0;)
        {
            ChartItem entry = getEntry(i);
            if (entry != null)
                entry.setDirty(true);
        }
    }

    /** Gets the group ready to paint. */
    public void prepare(SizeProvider ctx)
    {
        onPrepare(ctx);
    }

    /** Lays the points out in the plot of the layout. */
    public void layout(SizeProvider ctx)
    {
        onUpdate(ctx);
    }

    /** Whether the group or one of its points is what the view has selected. */
    public boolean isSelected()
    {
        // No sheet, or a sheet without an edit state, means nothing is selected.
        CellEditState state = sheet != null ? sheet.getEditState() : null;
        if (state == null)
            return false;
        Object selection = state.getSelection();
        if (selection == this || selection == chart)
            return true;
        for (int i = 0; i < getItemCount(); i++)
        {
            ChartContext item = itemAt(i);
            // A match on any context, its point or its entry selects the whole group.
            if (item != null && (selection == item || selection == item.series || selection == item.entry))
                return true;
        }
        return false;
    }

    /** Adds the group to the selection of the edit state when it is selected. */
    void collectSelection(CellEditState state)
    {
        if (isSelected())
            state.select(this);
    }

    /** Moves the handles of the selected labels of the group to where they are now. */
    void showSelection(CellEditState state)
    {
        Object selection = state.getSelection();
        for (int i = 0; i < getItemCount(); i++)
        {
            ChartItem entry = getEntry(i);
            // Only entries that have handles move, and only while the group itself or that entry
            // is the selection.
            if (entry != null && entry.handle != null && (selection == this || selection == entry))
                entry.updateHandles(false);
        }
    }

    /** Paints what the group draws over the plot while it is selected; a plain group draws none. */
    void paintOverlay(SizeProvider ctx, CellEditState state)
    {
    }

    /** The context of item index (the hit and label order of the group). */
    ChartContext getContext(int index)
    {
        return itemAt(index);
    }

    int getContextCount()
    {
        return getItemCount();
    }

    /** The outline of item index. */
    PointList getShape(int index)
    {
        return getBoundsAt(index);
    }

    int getShapeCount()
    {
        return getItemCount();
    }

    /** Adds the outline of a selected item to the shapes of the view. */
    public void paintSliceBack(ShapeCollector collector, int index)
    {
        PointList shape = getShape(index);
        // Shapes that are not outlines, including null, add nothing.
        if (shape instanceof com.mirafen.textlayout.Outline)
            CellEditState.addSelected(collector, (com.mirafen.textlayout.Outline) shape);
    }

//------------------------------------------------------------------------------------------------

    public Label createPainter(Frame context)
    {
        return null;
    }

    public Label createItemLabel(Frame context, ChartContext item)
    {
        return null;
    }

    public void applyTo(ShapeCollector options)
    {
    }

    public void applyTo(ShapeCollector options, int index)
    {
    }

    public void setIndices(int[] indices)
    {
        // Writes only the first slot, so indices must hold at least one element.
        indices[0] = chart.getIndex();
    }

    //------------------------------------------------------------------------------------------------

    public Object getTag()
    {
        return chart;
    }

    public short getType()
    {
        return 9;
    }

    //------------------------------------------------------------------------------------------------

    public String getTitle()
    {
        // Passes the one-based series number, with a leading space, to the sheet's message lookup;
        // a series at index 0 passes " 1".
        return sheet.getMessage(1073741824, " " + (chart.getIndex() + 1));
    }

}
