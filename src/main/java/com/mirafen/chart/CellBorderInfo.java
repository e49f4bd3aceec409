/*
 * Models one chart series and its points inside a worksheet. It keeps the points (ChartSeries),
 * the trend lines and four numbered entries in NestedArray lists, along with the series' border,
 * bounds, flags and row layout. The getOrCreate methods make points and trend lines on demand by
 * growing a list up to the index asked for. Setters that change something report it through
 * setWorksheetFlags, which passes a mask and the series' index to the config's notifyChange.
 * createSnapshot captures state, and the applyPrimary, applyStats, applyRanges and applyEntries
 * steps take it back in parts. Most members go through the parent block, so setBlock or a copy
 * must have set it first, and getConfig reaches the config through bounds.
 */
package com.mirafen.chart;

import com.mirafen.CellException;

/**
 * Extends SortableItem so a worksheet can order and copy it: compare gives the order, and
 * createCopy with copyFrom gives the copy.
 */
public class CellBorderInfo extends com.mirafen.collation.SortableItem {

    /**
     * active starts true, and reload later sets it from the sections; countActive and
     * getStackedCharts skip inactive siblings. fixed and frozen both block isEditableCell.
     */
    public boolean active = true, fixed, frozen;
    /**
     * reset sets weight to 100, the value isWeightFull tests for; setWeight notifies only when the
     * value really changes.
     */
    public int weight;

    public CellFlags flags;

    public BorderState border;
    public Bounds2 bounds;
    public RowSet rows;

    /**
     * series holds the points as ChartSeries and trendLines holds TrendLine objects. Both grow
     * through ensureSeriesCount and ensureTrendLineCount, and shrink the same way.
     */
    private com.mirafen.collation.NestedArray series, trendLines;
    /**
     * entries always holds four CellEntry objects numbered 1 to 4; the entry with number n sits in
     * slot n - 1.
     */
    private com.mirafen.collation.NestedArray entries;

    /**
     * reset sets level to 4, the value isLevelTop tests for.
     */
    public int level;
    /**
     * The parent block. currentBlock returns it unchecked, so methods that call through it need
     * setBlock to have run first; flushPending and hasBlock test it for null.
     */
    private Block block;

    /** The legend entry of the series: deleted from the legend, or with a text format of its own. */
    public LegendEntry legendEntry = new LegendEntry(this, LegendEntry.SERIES, -1);
    /** The data label of the series (what it shows, its text format and place). */
    public ChartCell label;
    /** The shape of the series' 3-D bars (0 box, 1 cylinder, 2 pyramid, 3 cone). */
    public short barShape;
    /** How pointed bars taper: 0 to the top of the value axis, 1 to their own value. */
    public short barTaper;
    /**
     * Created on first use by getMarkerFormat; copyFrom builds a new one only when the source has
     * one.
     */
    private CellBorder marker;

    /**
     * Copy constructor used by createCopy; the base class receives the source and the shared copy
     * info.
     */
    protected CellBorderInfo(CellBorderInfo source, com.mirafen.collation.CopyInfo info) {
        super(source, info);
    }

    /**
     * The series' ordinal. It is the key into the sections, the chart data and the flag defaults,
     * it goes with every change notification, and compare uses it when index order is asked for.
     */
    private int index;

    /**
     * Builds an empty series for the given config and ordinal. It has no points or trend lines
     * yet, but does have its four entries.
     */
    CellBorderInfo(Config config, int index) {
        this.index = index;
        flags = new CellFlags();
        bounds = new Bounds2(config);
        border = new BorderState(this);

        series = new com.mirafen.collation.NestedArray(ChartSeries.class);
        trendLines = new com.mirafen.collation.NestedArray(
            TrendLine.class);
        entries = new com.mirafen.collation.NestedArray(CellEntry.class);
        // The four slots must exist before set can fill them.
        entries.setSize(4, true);
        // entries are numbered from 1
        for (int i = 0; i < 4; ++i) {
            // Slot i gets number i + 1, which is why getEntryByNumber subtracts one.
            entries.set(i, new CellEntry(this,
                (short)(i + 1)));
        }
        // rows is declared as RowSet but always holds a RowStore here; copyFrom casts it back to
        // RowStore.
        rows = new RowStore(this);
        label = new ChartCell(config);
    }

    @Override
    protected com.mirafen.collation.CellArray createCopy(com.mirafen.collation.CopyInfo info) {
        // Hands the copy info on so the new object can map references while it copies.
        return new CellBorderInfo(this, info);
    }

    @Override
    protected void copyFrom(com.mirafen.collation.CopyableValue source, com.mirafen.collation.CopyInfo info) {
        // Nested state is copied through ChartMath.copy with the same info, so shared objects map
        // to the same copies; plain numbers are assigned directly.
        CellBorderInfo other = (CellBorderInfo)source;

        series = (com.mirafen.collation.NestedArray)ChartMath.copy(other.series, info);
        trendLines = (com.mirafen.collation.NestedArray)ChartMath.copy(other.trendLines,
            info);
        entries = (com.mirafen.collation.NestedArray)ChartMath.copy(other.entries, info);

        border = (BorderState)ChartMath.copy((com.mirafen.collation.CopyableValue)other.border, info);
        bounds = (Bounds2)ChartMath.copy((com.mirafen.collation.CopyableValue)other.bounds, info);
        flags = (CellFlags)ChartMath.copy(other.flags, info);
        rows = (RowStore)ChartMath.copy(other.rows, info);

        weight = other.weight;
        level = other.level;
        index = other.index;
        fixed = other.fixed;
        barShape = other.barShape;
        barTaper = other.barTaper;
        // The legend entry is built anew with this object as owner, then fills its settings from
        // the source, so it does not point back at the source series.
        legendEntry = new LegendEntry(this, LegendEntry.SERIES, -1);
        legendEntry.copyFrom(other.legendEntry, info);
        label = new ChartCell(other.label, info);
        if (other.marker != null) {
            // The copied marker keeps the owner of the source marker.
            marker = new CellBorder(other.marker.getOwner());
            marker.copyFrom(other.marker);
        }

        // The base class copies its part after the fields above. Only then is block copied, as a
        // reference through the copy info, so it maps to the copied block when that block is part
        // of the same copy.
        super.copyFrom(source, info);
        block = (Block)ChartMath.copyReference((com.mirafen.collation.Copyable)other.block, info);

        // The copy starts with its statistics inactive until setStatsActive(true) is called.
        setStatsActive(false);
    }

    /**
     * Orders two series by ordinal when the Calculator in info asks for index order, and by column
     * position in the worksheet otherwise. The result is 1 when this position is at least the
     * other's and -1 otherwise. For example, positions 3 and 5 give -1, and 5 against 5 gives 1.
     */
    @Override
    public int compare(com.mirafen.collation.CopyableValue value, com.mirafen.collation.CollateInfo info) {
        int position, otherPosition;

        CellBorderInfo other = (CellBorderInfo)value;
        if (info != null && ((Calculator)info).useIndexOrder()) {
            position = index;
            otherPosition = other.index;
        } else {
            position = getSheetPosition();
            otherPosition = other.getSheetPosition();
        }

        return (position >= otherPosition) ? 1 : -1;
    }

    /**
     * Makes the point with the given index and initializes it before returning it; it does not add
     * it to the series list.
     */
    public ChartSeries newSeries(int seriesIndex) {
        ChartSeries created = new ChartSeries(this, seriesIndex);
        created.initialize();
        return created;
    }

    /**
     * Appends a new initialized trend line, trims the list's spare storage, redraws both panes
     * when a block is set, touches the worksheet cache and marks the layout dirty. It returns the
     * new line's index: with two lines already present it returns 2.
     */
    public int addTrendLine() {
        TrendLine trendLine = createTrendLine();
        trendLines.add((Object)trendLine);
        trendLines.shrink();

        flushPending();
        invalidateCache();

        markLayoutDirty(true);
        return trendLineCount() - 1;
    }

    /**
     * A type is accepted only when the config allows type changes and ChartMath supports the type.
     */
    public boolean acceptsType(short type) {
        return getConfig().allowsTypeChange() && ChartMath.isSupportedType(type);
    }

    public TrendLine createTrendLine() {
        TrendLine trendLine = new TrendLine(this);
        trendLine.initialize();
        return trendLine;
    }

    /**
     * The index of the block's sheet state. getWidth returns it, and setWidthIfChanged compares
     * against it to decide whether to move the series.
     */
    public int getDefaultSize() {
        return getSheetState().getIndex();
    }

    public int getDefaultLimit() {
        // Passed as the last limit to bounds.write when a snapshot is made.
        return 15;
    }

    /**
     * Reached through the parent block, so it needs block to be set.
     */
    final SheetState getSheetState() {
        return currentBlock().getSheet();
    }

    /**
     * The config is reached through bounds, so bounds must be set; the constructor and copyFrom
     * both set it.
     */
    final Config getConfig() {
        if (bounds == null) {
            int i = 0;
            i++;
        }
        return bounds.config;
    }

    final Sections getSections() {
        return getConfig().getSections();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Shows or hides the bounds' border, which hasRange reads, and marks the cells dirty without
     * the extra bit. The fixed field itself is not changed here.
     */
    public void setFixed(boolean visible) {
        bounds.border.setVisible(visible);
        markCellsDirty(false);
    }

    /**
     * Notifies, with the extra bit, only on a real change.
     */
    public void setLevel(int level) {
        if (this.level != level) {
            this.level = level;
            markCellsDirty(true);
        }
    }

    ChartSeries getFirstSeries() {
        return getOrCreateSeries(0);
    }

    /**
     * For a series of n points this returns point n - 1.
     */
    ChartSeries getLastSeries() {
        return getOrCreateSeries(getSeriesCount() -
            1);
    }

    /**
     * Sets the list to exactly count points. When growing, only the new slots from the old count
     * up get fresh points: 3 to 5 creates points 3 and 4. When shrinking, the last points are
     * dropped and nothing new is created.
     */
    public void ensureSeriesCount(int count) {
        int current = getSeriesCount();
        if (current != count) {
            series.setSize(count, true);
            for (int i = current; i < count; ++i) {
                series.set(i, newSeries(i));
            }
        }
    }

    /**
     * Works like ensureSeriesCount, but for trend lines; new ones come from createTrendLine, so
     * they are initialized.
     */
    public void ensureTrendLineCount(int count) {
        int current = trendLineCount();
        if (current != count) {
            trendLines.setSize(count, true);
            for (int i = current; i < count; ++i) {
                trendLines.set(i, createTrendLine());
            }
        }
    }

    /**
     * Acts only when the type is accepted and differs from the current one. The series is then
     * added again to its section with the new kind, after which the cache, the sheet state and the
     * layout are refreshed in that order.
     */
    public void setStyleKind(short kind) {
        if (setStyleIfChanged(kind, true)) {
            invalidateCache();
            getSheetState().update();
            markLayoutDirty(true);
        }
    }

    public void setWeight(int weight) {
        if (this.weight != weight) {
            this.weight = weight;
            markCellsDirty(true);
        }
    }

    public short getKind() {
        return currentBlock().getKind();
    }

    /**
     * Moves the series to another column of the worksheet. The position must be 0 to columnCount -
     * 1, or throwBadArgument is called. The series is removed first, then a slot is opened at the
     * target and filled, so moving from column 1 to 3 of 5 puts it at index 3 of the shortened
     * list. The parent then refreshes its children list and is told of the change.
     */
    public void moveToSheet(int position) throws CellException {

        Worksheet worksheet = getWorksheet();
        if (position < 0 || position >= worksheet.getColumnCount()) {
            throwBadArgument();
        }

        if (getSheetPosition() != position) {
            com.mirafen.collation.NestedArray columns = worksheet.getColumns();
            columns.remove(this);
            columns.insertSlots(position, 1);
            columns.set(position, this);
            columns.shrink();

            Block parent = currentBlock();
            parent.getChildren().refresh();
            parent.notifyChildren(false);
            invalidateCache();
            markLayoutDirty(true);
        }
    }

    /**
     * The position must pass ChartMath.isValidPosition. The series moves only when the position
     * differs from the current section index and the config allows regrouping. A position past the
     * last section grows the count to position + 1: with 2 sections, position 2 makes 3.
     */
    public void setPosition(int position) throws CellException {
        if (!ChartMath.isValidPosition(position)) {
            throwBadArgument();
        }

        if (getWidth() != position && getConfig().allowsRegrouping()) {
            if (position >= getWorksheet().getSectionTotal())
                getWorksheet().setSectionCount(position + 1, false);

            setWidthIfChanged(position, true);
            invalidateCache();
            getWorksheet().updateMeasures();
            markLayoutDirty(true);
        }
    }

    /**
     * Prepares the snapshot, then takes back bounds, flags and border in that order, then resets
     * the worksheet cache and marks the layout dirty. Unlike revertSnapshot, it leaves the label
     * layouts alone.
     */
    public void restoreFrom(Snapshot snapshot) throws CellException {
        snapshot.prepare();
        applyPrimary(snapshot);
        applyStats(snapshot);
        applyRanges(snapshot);
        resetCache();
        markLayoutDirty(true);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public boolean isStyled() {
        return currentBlock().isStyled();
    }

    /**
     * Scans every trend line's curve, sampled with argument 20, and keeps the smallest or largest
     * high or low value. Lines whose curve is null are skipped. With no trend lines the result
     * stays at ChartMath.initialExtreme(min).
     */
    public double computeExtreme(boolean min, boolean high) {
        double result = ChartMath.initialExtreme(min);
        int count = trendLineCount();
        for (int i = 0; i < count; ++i) {
            SeriesRange range = getOrCreateTrendLine(i).getCurve(20);
            if (range != null) {
                int size = range.size();
                for (int j = 0; j < size; ++j) {
                    Bounds item = range.get(j);
                    double value = high ? item.getHigh() :
                        item.getLow();
                    result = min ? Math.min(value, result) : Math.max(value, result);
                }
            }
        }
        return result;
    }

    /**
     * Only enabled entries whose type equals a code chosen from the two flags count: min with high
     * gives 4, min with low 2, max with high 3, max with low 1. Every value of a matching entry's
     * range then goes into the min or max.
     */
    public double computeExtremeEntries(boolean min, boolean high) {
        double result = ChartMath.initialExtreme(min);
        com.mirafen.collation.NestedArray list = collectEnabledEntries();
        CellEntry entry;
        int count = list.size();
        for (int i = 0; i < count; ++i) {
            entry = (CellEntry)list.get(i);
            // Worked case: min true and high false give type 2, so only enabled entries of type 2
            // are scanned.
            byte type = min ?
                (byte)((high) ? 4 : 2) :
                (byte)((high) ? 3 : 1);
            if (type == entry.type) {
                SeriesRange range = entry.getRange();
                int size = range.size();
                for (int j = 0; j < size; ++j) {
                    double value = range.get(j).getValue();
                    result = min ? Math.min(value, result) : Math.max(value, result);
                }
            }
        }
        return result;
    }

    /**
     * Hands the row layout to the sink.
     */
    void addRows(Sink sink) {
        sink.add(rows);
    }

    void addTrendLineLayouts(Sink sink) {
        int count = trendLineCount();
        for (int i = 0; i < count; ++i)
            sink.add(getOrCreateTrendLine(i).labelLayout);
    }

    /**
     * Uses the adjusted count, so the extra point of a pie of pie group is not added.
     */
    void addSeriesBounds(Sink sink) {
        int count = getSeriesCountAdjusted();
        for (int i = 0; i < count; ++i)
            sink.add(getOrCreateSeries(i).layout);
    }

    /**
     * Keeps plotted points that are not blank.
     */
    public com.mirafen.collation.NestedArray collectSeries() {
        return filterSeries(true, true);
    }

    /**
     * Keeps shown points, taking either only the non-blank ones or only the blank ones.
     */
    public com.mirafen.collation.NestedArray collectSeriesWhere(boolean nonBlank) {
        return filterSeries(nonBlank, false);
    }

    /**
     * Fills the list from the config and keeps each point that passes the plotted or shown test
     * and the blank filter. When the config mirrors order and the cell pane is flipped on either
     * axis, the list is refreshed before it is returned.
     */
    private com.mirafen.collation.NestedArray filterSeries(boolean nonBlank, boolean plotted) {
        com.mirafen.collation.NestedArray list = getConfig().obtainSeriesList();
        final int count = getSeriesCount();
        for (int i = 0; i < count; ++i) {
            ChartSeries item = getOrCreateSeries(i);
            if ((plotted) ? item.isPlotted() : item.isShown()) {
                boolean blank = item.isBlank();
                if (nonBlank) {
                    if (!blank)
                        list.add((Object)item);
                } else
                if (blank)
                    list.add((Object)item);
            }
        }

        if (getConfig().isOrderMirrored()) {
            CellPane cellPane=getCellPane();
            if(cellPane.isFlippedX() || cellPane.isFlippedY()) {
                list.refresh();
            }
        }

        return list;
    }

    /**
     * Gives count - 1 for block-type and special groups and count otherwise: 6 points give 5. With
     * no points it gives -1, so loops bounded by it do not run.
     */
    int getSeriesCountAdjusted() {
        final int count = getSeriesCount();
        // a pie of pie series has one point more: the slice of the first pie that stands for the
        // points of the second plot
        return currentBlock().isBlockType() || currentBlock().isSpecial() ? count - 1 : count;
    }

    public SeriesRange getRange() {
        return getRangeFor(true);
    }

    /**
     * Delegates to the statistics object, which each series creates when it is constructed.
     */
    public SeriesRange getRangeFor(boolean first) {
        return stats.getRange(first);
    }

    /**
     * Visits the own border, then the rows, then every point, then every trend line.
     */
    void applyTo(com.mirafen.collation.Visitor visitor) {
        border.applyTo(visitor);
        rows.applyTo(visitor);

        final int seriesCount = getSeriesCount();
        for (int i = 0; i < seriesCount; ++i) {
            ChartSeries item = getOrCreateSeries(i);
            item.applyTo(visitor);
        }

        final int trendLineCount = trendLineCount();
        for (int i = 0; i < trendLineCount; ++i) {
            TrendLine trendLine = getOrCreateTrendLine(i);
            trendLine.applyTo(visitor);
        }
    }

    /**
     * Resets layout in the same order that applyTo visits.
     */
    void resetAll() {
        border.resetLayout();
        rows.resetLayout();

        final int seriesCount = getSeriesCount();
        for (int i = 0; i < seriesCount; ++i) {
            ChartSeries item = getOrCreateSeries(i);
            item.resetLayout();
        }

        final int trendLineCount = trendLineCount();
        for (int i = 0; i < trendLineCount; ++i) {
            TrendLine trendLine = getOrCreateTrendLine(i);
            trendLine.resetLayout();
        }
    }

    /**
     * Recalculates only the entries linked to the chosen side: the primary links when primary is
     * set, the secondary links otherwise.
     */
    void updateEntries(boolean primary) {
        for (int i = 0; i < 4; ++i) {
            CellEntry entry = getEntryAt(i);
            if (primary) {
                if (entry.isPrimaryLinked())
                    entry.recalculate();
            } else {
                if (entry.isSecondaryLinked())
                    entry.recalculate();
            }
        }
    }

    /**
     * Marks the config changed only when there were trend lines to remove.
     */
    void clearTrendLines() {
        if (hasTrendLineEntries()) {
            trendLines.clear();
            getConfig().markChanged();
        }
    }

    /**
     * Counts the active siblings that come before this series in its block. At child index 3 with
     * one inactive sibling before it, the result is 2.
     */
    public int countActive() {
        final int position = getIndexInList();
        int count = position;
        for (int i = 0; i < position; ++i) {
            if (!currentBlock().getChildAt(i).active)
                --count;
        }
        return count;
    }

    /**
     * Works like countActive, but over the worksheet's columns, with activity read from the
     * sections by column index.
     */
    private int countSheetEntries() {
        final int position = getWorksheet().getColumns().indexOf(this);

        int count = position;
        Sections sections=getSections();
        for (int i = 0; i < position; ++i)
            if (!sections.isActive(i))
                --count;
        return count;
    }

    /**
     * Sizes the list to the number of active siblings before this series and fills it with the
     * block's visible children from 0 up to that count.
     */
    com.mirafen.collation.NestedArray collectBlockItems() {
        final int count = countActive();
        com.mirafen.collation.NestedArray list = getConfig().obtainItemList();
        list.setSize(count, false);
        for (int i = 0; i < count; ++i)
            list.set(i, currentBlock().getVisibleChild(i));
        return list;
    }

    /**
     * Moves the series to section size, keeping its current kind, when that differs from its
     * present section index. It returns whether a move was made.
     */
    boolean setWidthIfChanged(int size, boolean refresh) {
        if (getDefaultSize() != size) {
            applyStyle(size, getKind(), refresh);
            return true;
        }
        return false;
    }

    /**
     * Keeps the section and changes the kind when the kind is accepted and differs. It returns
     * whether a change was made.
     */
    boolean setStyleIfChanged(short kind, boolean refresh) {
        if (acceptsType(kind) && getKind() != kind) {
            applyStyle(getDefaultSize(), kind, refresh);
            return true;
        }
        return false;
    }

    /**
     * Detaches the series from its current block first, then adds it to the section at size with
     * the given kind. The worksheet caches are invalidated only when refresh is set.
     */
    void applyStyle(int size, short kind, boolean refresh) {
        isRemovable();

        getWorksheet().getSection(size).add(this, kind);

        if (refresh) getWorksheet().invalidateCaches();
    }

    /**
     * Resizes the own border, then each point's border.
     */
    void resizeBorders(short from, short to, boolean flag) {
        border.resize(from, to, flag);
        final int count = getSeriesCount();
        for (int i = 0; i < count; ++i) {
            ChartSeries item = getOrCreateSeries(i);
            item.resize(from, to, flag);
        }
    }

    /**
     * Invalidates the row header and cell pane views, but only when a block is set, because both
     * are reached through it.
     */
    void flushPending() {
        if (block != null) {
            getRowHeaderPane().view.invalidate();
            getCellPane().view.invalidate();
        }
    }

    void invalidateCache() {
        getWorksheet().touchCache();
    }

    void resetCache() {
        getWorksheet().maybeReset();
    }

    /**
     * With extra set, the mask becomes 48 | 0x800 = 2096.
     */
    void markCellsDirty(boolean extra) {
        setWorksheetFlags(48, extra);
    }

    /**
     * With extra set, the mask becomes 1536 | 0x800 = 3584.
     */
    void markLayoutDirty(boolean extra) {
        setWorksheetFlags(1536, extra);
    }

    /**
     * The extra bit is added to the mask before the config is told, along with this series' index.
     */
    void setWorksheetFlags(int mask, boolean extra) {
        if (extra)
            mask |= 0x800;
        getConfig().notifyChange(mask,
           index);
    }

    /**
     * Clears the points from last to first.
     */
    void clearSeries() {
        int count = getSeriesCount();
        while (count-- > 0)
            getOrCreateSeries(count).clear();
    }

    void setStatsActive(boolean enabled) {
        if (enabled)
            stats.activate();
        else
            stats.deactivate();
    }

    /**
     * Walks the points from last to first and adds the border record of each custom one. The walk
     * stops early once every point has been found custom. The own border's record follows unless
     * all points are custom: with 3 points and 1 custom, two records are added. A
     * BadArgumentException ends the work quietly, and records already added stay.
     */
    void addBackwardSnapshots(Snapshot snapshot) {
        try {
            int custom = 0;
            final int count = getSeriesCount();
            for (int i = count;
                 i-- > 0 && custom < count; ) {
                BorderState seriesBorder = getOrCreateSeries(i).border;
                if (seriesBorder.isCustom()) {
                    snapshot.records.add(seriesBorder.getRecord());
                    ++custom;
                }
            }
            // the own border is recorded unless every series has its own
            if (count == 0 || custom != count)
                snapshot.records.add(border.getRecord());
        } catch (com.mirafen.collation.BadArgumentException e) {
        }
    }

    /**
     * Acts only when the snapshot's position or size changed. The bounds take the snapshot first,
     * and then each point, last to first, refreshes its bounds from them.
     */
    void applyPrimary(Snapshot snapshot) {
        if (((snapshot.getPosition()).isChanged()) || (snapshot.getSize()).isChanged()) {
            bounds.apply(snapshot);
            final int count = getSeriesCount();
            for (int i = count; i-- > 0; )
                getOrCreateSeries(i).refreshBounds();
        }
    }

    /**
     * Runs only when the snapshot's flags changed; each point then refreshes its flags from the
     * new ones.
     */
    void applyStats(Snapshot snapshot) {
        if (snapshot.getFlags().isChanged()) {
            flags.apply(snapshot);
            final int count = getSeriesCount();
            for (int i = count; i-- > 0;)
                getOrCreateSeries(i).
                    refreshFlags();
        }
    }

    /**
     * Runs only when the snapshot's border changed; each point's border then refreshes after the
     * own border has taken it.
     */
    void applyRanges(Snapshot snapshot) {
        if (((snapshot.getBorder()).isChanged())) {
            border.apply(snapshot);
            final int count = getSeriesCount();
            for (int i = count; i-- > 0;)
                getOrCreateSeries(i).border.refresh();
        }
    }

    /**
     * Runs only when the snapshot's layout changed. It applies to the rows, then each point's
     * layout, then each trend line's label layout.
     */
    void applyEntries(Snapshot snapshot) {
        if (((snapshot.getLayout()).isChanged())) {
            rows.apply(snapshot, true);
            final int seriesCount = getSeriesCount();
            for (int i = 0; i < seriesCount; ++i)
                getOrCreateSeries(i).layout.apply(snapshot, true);

            final int trendLineCount = trendLineCount();
            for (int i = 0; i < trendLineCount; ++i)
                getOrCreateTrendLine(i).labelLayout.apply(snapshot, true);
        }
    }

    void setBlock(Block block) {
        this.block = block;
    }

    /**
     * Updates layout in the same order that applyTo visits.
     */
    void resetState() {
        border.updateLayout();
        rows.updateLayout();

        final int seriesCount = getSeriesCount();
        for (int i = 0; i < seriesCount; ++i)
            getOrCreateSeries(i).updateLayout();

        final int trendLineCount = trendLineCount();
        for (int i = 0; i < trendLineCount; ++i)
            getOrCreateTrendLine(i).updateLayout();
    }

    /**
     * Clears the caches of the border, the rows, every point and every trend line.
     */
    void invalidateAll() {
        border.clearCache();
        rows.clearCache();

        final int seriesCount = getSeriesCount();
        for (int i = 0; i < seriesCount; ++i)
            getOrCreateSeries(i).clearCache();

        final int trendLineCount = trendLineCount();
        for (int i = 0; i < trendLineCount; ++i)
            getOrCreateTrendLine(i).clearCache();
    }

    /**
     * Releases the row layout and each point and trend line label layout; the border is left as it
     * is.
     */
    void releaseAll() {
        rows.release();

        int count = getSeriesCount();
        for (int i = 0; i < count; ++i)
            getOrCreateSeries(i).layout.release();

        count = trendLineCount();
        for (int i = 0; i < count; ++i)
            getOrCreateTrendLine(i).labelLayout.release();
    }

    /**
     * Removes this series from its block and returns what removeChild reports.
     */
    boolean isRemovable() {
        return currentBlock().removeChild(this);
    }


    RowHeaderPane getRowHeaderPane() {
        return getSheetState().getRowHeaderPane();
    }

    boolean hasBlock() {
        return block != null;
    }

    /**
     * Restores the defaults: weight 100, level 4, not fixed or frozen, no trend lines, default
     * entries, flags for this index, default bounds and border, and released rows. The points are
     * kept.
     */
    void reset() {
        setStatsActive(false);
        weight = 100;
        level = 4;
        fixed = false;
        frozen = false;

        trendLines.setSize(0, true);

        for (int i = 0; i < 4; ++i)
            getEntryAt(i).restoreDefaults();

        flags.restoreDefaults(index);
        bounds.restoreDefaults(false);
        border.restoreDefaults();
        rows.release();
    }

    final Worksheet getWorksheet() {
        return getConfig().worksheet;
    }

    final Sink getSink() {
        return getConfig().sink;
    }

    /**
     * Reloads the series from the sections by its index. It reads the cell, the active flag and
     * the point count. Block-type and special groups get one more point than the sections give.
     * Only the first count points are reloaded, from last to first.
     */
    void reload() {
        setStatsActive(false);

        Sections sections = getSections();
        Block parent = currentBlock();
        cell = sections.getCell(index);
        active = sections.isActive(index);

        int count = sections.getCount(index);
        boolean blockType = parent.isBlockType() || parent.isSpecial();

        ensureSeriesCount((blockType) ? count + 1 : count);

        boolean renderFirst = parent.canRender(false);
        boolean renderSecond = parent.canRender(true);

        for (int i = count; i-- > 0;) {
            ChartSeries item = getOrCreateSeries(i);
            item.reload(renderFirst, renderSecond);
        }

        // In a block-type or special group, when no active column comes before this one in the
        // worksheet, the parent's text format is reset.
        if (blockType) {
            if (countSheetEntries() == 0)
                parent.textFormat.reset();
        }


        int c;
        for (c = trendLineCount(); c-- > 0;)
            getOrCreateTrendLine(c).invalidate();

        for (c = 0; c < 4; ++c)
            getEntryAt(c).reload();
    }

    /**
     * Position of this series among its block's children.
     */
    public int getIndexInList() {
        return currentBlock().getChildren().indexOf(this);
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isFrozen() {
        return frozen;
    }

    /**
     * True only when the level is not 4 and the block has both levels and weights.
     */
    public boolean isEdge() {
        return !isLevelTop() && currentBlock().hasLevels() &&
                currentBlock().hasWeights();
    }

    /**
     * True when the bounds hold their defaults.
     */
    public final boolean isBoundsValid() {
        return bounds.isDefault(false);
    }

    /**
     * True when the flags hold the defaults for this index.
     */
    public final boolean isFlagSet() {
        return flags.isDefault(index);
    }

    /**
     * True when the own border record has no bits set in its mask.
     */
    public final boolean isBorderEmpty() {
        return border.getRecord().mask == 0;
    }

    public final boolean isWeightFull() {
        return weight == 100;
    }

    public final boolean isLevelTop() {
        return level == 4;
    }

    /**
     * True when the worksheet's firstRow is 0.
     */
    public boolean isWorksheetDefault() {
        return getWorksheet().firstRow == 0;
    }

    public com.mirafen.collation.ValueList evaluate(com.mirafen.collation.ValueList value) {
        return evaluateInSheet(value);
    }

    /**
     * Evaluates against the cell that reload read from the sections.
     */
    public com.mirafen.collation.ValueList evaluateInSheet(com.mirafen.collation.ValueList value) {
        return getConfig().evaluate(cell, null,
            value);
    }

    public int getOrdinal() {
        return index;
    }

    /**
     * Editable only when all of these hold: bounds, flags and border are at their defaults, the
     * series is neither fixed nor frozen, and either the block has no weights or the level is 4
     * and the weight is 100. In addition, the config must allow editing or the worksheet's
     * firstRow must be 0.
     */
    public boolean isEditableCell() {
        return isBoundsValid() && isFlagSet() && isBorderEmpty() &&
                !fixed && !frozen &&
                (!currentBlock().hasWeights() ||
                        (isLevelTop() && isWeightFull()))
                        && (getConfig().isEditingAllowed() ||
                                isWorksheetDefault());
    }

    public boolean hasRange() {
        return bounds.border.isVisible();
    }

    public void setFrozen(boolean frozen) {
        if (this.frozen != frozen) {
            this.frozen = frozen;
            markCellsDirty(false);
        }
    }

    /**
     * True when the weight is not 100 and the block has both levels and weights.
     */
    public boolean isFillable() {
        return !isWeightFull() && currentBlock().hasLevels() &&
                currentBlock().hasWeights();
    }

    public ChartSeries getSeriesEntry(int i) {
        return getOrCreateSeries(i);
    }

    public boolean hasTrendLineEntries() {
        return trendLines.size() > 0;
    }

    /**
     * Asks for the index just past the end, so a new trend line is always appended. Unlike
     * addTrendLine, it does not redraw or notify.
     */
    public TrendLine getNewTrendLine() {
        return getOrCreateTrendLine(trendLineCount());
    }

    /**
     * Empties the config's entry list, then adds the enabled entries in number order from 1 to 4.
     */
    public com.mirafen.collation.NestedArray collectEnabledEntries() {
        com.mirafen.collation.NestedArray list = getConfig().obtainEntryList();
        list.setSize(0, false);
        for (int i = 0; i < 4; ++i) {
            CellEntry entry = getEntryAt(i);
            if (entry.isEnabled())
                list.add((Object)entry);
        }
        return list;
    }

    /**
     * Writes the worksheet's firstRow directly and sends no change notification.
     */
    public void setSheetWeight(int value) {
        getWorksheet().firstRow = value;
    }

    public int getSheetWeight() {
        return getWorksheet().firstRow;
    }

    CellPane getCellPane() {
        return getSheetState().getCellPane();
    }

    /**
     * Checks the number with ChartMath.isValidEntryNumber before looking it up.
     */
    public CellEntry getEntryChecked(short number) throws CellException {
        if (!ChartMath.isValidEntryNumber(number))
            throwBadArgument();
        return getEntryByNumber(number);
    }

    public double getStat(boolean first) {
        return stats.getValue(first);
    }

    public int getSeriesCount() {
        return series.size();
    }

    /**
     * Derived from the ordinal and whether the block is styled.
     */
    public int getPrecision() {
        return ChartMath.precisionFor(getOrdinal(), isStyled());
    }

    /**
     * Styled blocks give 1, others the precision: with precision 3, unstyled gives 3 and styled
     * gives 1.
     */
    public int getPrimaryCount() {
        return isStyled() ? 1 :
                getPrecision();
    }

    /**
     * The counterpart of getPrimaryCount: styled gives the precision, and unstyled gives 0.
     */
    public int getSecondaryCount() {
        return isStyled() ? getPrecision() : 0;
    }

    /**
     * Grows the list to i + 1 points when i is past the end. With 2 points, i = 4 creates points
     * 2, 3 and 4.
     */
    public ChartSeries getOrCreateSeries(int i) {
        if (i >= getSeriesCount())
            ensureSeriesCount(i + 1);
        return (ChartSeries)series.get(i);
    }

    /**
     * Checks the bounds without creating a point.
     */
    public boolean hasSeries(int i) {
        return(i>=0&&i<getSeriesCount());
    }

    public Block currentBlock() {
        return block;
    }

    public int getWeight() {
        return weight;
    }

    public com.mirafen.collation.NestedArray getSeries() {
        return series;
    }

    public com.mirafen.collation.NestedArray getEntries() {
        return entries;
    }

    public CellEntry getEntryAt(int i) {
        return (CellEntry)entries.get(i);
    }

    public Bounds2 getBounds() {
        return bounds;
    }

    public BorderState getBorder() {
        return border;
    }

    /**
     * Makes the point's border editable before handing it out; the point is created if it does not
     * exist.
     */
    public BorderState getBorderAt(int i) {
        BorderState seriesBorder =
                getOrCreateSeries(i).border;
        seriesBorder.makeEditable();
        return seriesBorder;
    }

    /**
     * Maps number 1 to 4 onto slot 0 to 3.
     */
    public CellEntry getEntryByNumber(short number) {
        return getEntryAt(number - 1);
    }

    public com.mirafen.collation.NestedArray getTrendLines() {
        return trendLines;
    }

    /**
     * Grows the list up to index i, like getOrCreateSeries.
     */
    public TrendLine getOrCreateTrendLine(int i) {
        if (i >= trendLineCount())
            ensureTrendLineCount(i + 1);
        return (TrendLine)trendLines.get(i);
    }

    public TrendLine getTrendLine(int i) {
        return getOrCreateTrendLine(i);
    }

    public int trendLineCount() {
        return trendLines.size();
    }

    /**
     * Describes the point at the config's default index, which is created if it is missing.
     */
    public String describe() {
        return getSeriesEntry(getConfig().getDefaultIndex()).toString();
    }

    public int getWidth() {
        return getDefaultSize();
    }

    public int getLevel() {
        return level;
    }

    public Block getBlock() {
        return currentBlock();
    }

    /**
     * The smallest line width among visible point borders. When no point border is visible, the
     * own border's width is used, and with no points the result is 0. For example, visible widths
     * 2 and 3 with a hidden 1 give 2.
     */
    public int getMinBorderWidth() {
        int min = Integer.MAX_VALUE, count = getSeriesCount();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                BorderState seriesBorder = getOrCreateSeries(i).border;
                if (seriesBorder.isVisible())
                    min = Math.min(min, seriesBorder.getLine().getWidth());
            }
            return (min == Integer.MAX_VALUE) ? border.getLine().getWidth() :
                    min;
        }
        return 0;
    }

    /**
     * Position of this series among the worksheet's columns.
     */
    public int getSheetPosition() {
        return getWorksheet().getColumns().indexOf(this);
    }

    /**
     * Adds the border records first, then the bounds using the primary count, 9, the secondary
     * count and the default limit of 15, then the flags for the ordinal.
     */
    public Snapshot createSnapshot() throws CellException {
        final Snapshot snapshot = new Snapshot(getConfig());

        addBackwardSnapshots(snapshot);
        bounds.write(snapshot, getPrimaryCount(),
            9,
            getSecondaryCount(),
            getDefaultLimit());
        flags.write(snapshot, getOrdinal());

        return snapshot;
    }

    /**
     * Set by reload from the sections and used by evaluateInSheet.
     */
    private com.mirafen.collation.Cell cell;

    /**
     * Statistics of the series; setStatsActive switches them on or off, and invalidate marks them
     * to be computed again.
     */
    SeriesStats stats = new SeriesStats(this);

    public ChartSeries get(int i) {
        return getOrCreateSeries(i);
    }

    public CellEntry getEntry(int i) {
        return getEntryByNumber((short) i);
    }

    public boolean pending = false;

    // ---------------------------------------------------------------- the series as the views read it

    /** The format of the series: its fill and line, and whether its points share them. */
    private PointFormat format;
    /** Where the data labels of the points go (ChartItem position codes); none by default. */
    public short labelPosition = ChartItem.POSITION_NONE;
    /** The handle the views select the series by. */
    private GraphicsView view;
    /** The layout of the series' labels (the first series' tracker). */
    public ValueTracker layout = new ValueTracker();
    private boolean changed;

    /**
     * Created on first use with the worksheet.
     */
    public PointFormat getFormat() {
        if (format == null)
            format = new PointFormat(getWorksheet());
        return format;
    }

    /** The number that picks the automatic colour of the series: its index. */
    public int getFormatIndex() {
        return index;
    }

    public int getIndex() {
        return index;
    }

    /** The chart type of the series: the type of its chart group. */
    public short getChartType() {
        return currentBlock().getKind();
    }

    public short getTypeCode() {
        return getChartType();
    }

    /** The chart group the series belongs to. */
    public Block getGroupSettings() {
        return currentBlock();
    }

    public Block getSettings() {
        return currentBlock();
    }

    public SeriesRange getLayoutRange() {
        return getRange();
    }

    /**
     * Created on first use and then kept.
     */
    public GraphicsView getView() {
        if (view == null)
            view = new GraphicsView(this);
        return view;
    }

    /** What a hit test asks for when it asks for the series: its chart document. */
    public Object getOwner() {
        return getConfig();
    }

    /** The style of the group's series lines (0 none, 4 high-low lines). */
    public short getStyle() {
        return currentBlock().getKind();
    }

    /** Whether each point takes a colour of its own. */
    public boolean isVaryColors() {
        // Unlike most members, this one checks for a missing block and answers false.
        Block b = currentBlock();
        return b != null && b.isVaryColors();
    }

    /** Whether the series' bars are drawn apart from each other (a 3-D column of its own). */
    public boolean isSeparated() {
        // Reads the combined flag of the format, creating the format on first use.
        return getFormat().combined;
    }

    public boolean hasDataLabels() {
        return labelPosition != ChartItem.POSITION_NONE;
    }

    /**
     * How wide the far end of the series' 3-D bars is, in percent of the near end: 100 for
     * boxes and cylinders, 0 for pyramids and cones, which taper to a point.
     */
    public int getGapRatio() {
        // Shapes 2 and 3 give 0 and every other shape gives 100, so barShape 1 gives 100.
        return barShape == 2 || barShape == 3 ? 0 : 100;
    }

    /** The marker of the series' points (lines and scatter). */
    public CellBorder getMarkerFormat() {
        // Created on first use with the cell pane, which needs the block to be set.
        if (marker == null)
            marker = new CellBorder(getCellPane());
        return marker;
    }

    public short getLabelPosition() {
        return labelPosition;
    }

    /** The text format of the data labels of the series. */
    public LayoutModel getLabelFormat() {
        // Returns the config's shared layout, the same object for every series.
        return getConfig().layout;
    }

    // points

    public int getPointCount() {
        // Counts every point, including the extra point of a pie of pie group.
        return getSeriesCount();
    }

    public int getCount() {
        return getSeriesCount();
    }

    public int getItemCount() {
        return getSeriesCount();
    }

    public ChartSeries getItem(int i) {
        return getOrCreateSeries(i);
    }

    public ChartSeries getPoint(int i) {
        return getOrCreateSeries(i);
    }

    public ChartSeries getDataPoint(int i) {
        return getOrCreateSeries(i);
    }

    public int getCellCount() {
        return getSeriesCount();
    }

    public ChartSeries getCell(int i) {
        return getOrCreateSeries(i);
    }

    /**
     * Checks the bounds first, so no point is created; the point must also be plotted.
     */
    public boolean hasCell(int i) {
        return i >= 0 && i < getSeriesCount() && getOrCreateSeries(i).isPlotted();
    }

    public boolean hasPoint(int i) {
        return hasCell(i);
    }

    /** The points of the series, in their order when forward is set, else last to first. */
    public com.mirafen.collation.NestedArray getPoints(boolean forward) {
        // Builds a new list each call. Indexes stay within the count, so no point is created.
        // Backward order maps i to n - 1 - i, giving 2, 1, 0 for three points.
        int n = getSeriesCount();
        com.mirafen.collation.NestedArray list = new com.mirafen.collation.NestedArray(ChartSeries.class);
        for (int i = 0; i < n; ++i)
            list.add((Object) getOrCreateSeries(forward ? i : n - 1 - i));
        return list;
    }

    /** The number of pie slices of the series: its points without the extra one of pie of pie. */
    public int getSliceCount() {
        return getSeriesCountAdjusted();
    }

    /** The point that stands for the points of the second plot of a pie of pie group. */
    private ChartSeries totalPoint;

    /**
     * The point that holds the total of the shown slices, which a pie's percentages are taken of;
     * it is none of the points of the series (it is computed again with the statistics).
     */
    public ChartSeries getTotalPoint() {
        // Created on first use with index -1, outside the point indexes.
        if (totalPoint == null)
            totalPoint = new ChartSeries(this, -1);
        return totalPoint;
    }

    /** The series of the same chart group drawn under this one in a stack. */
    public com.mirafen.collation.NestedArray getStackedCharts() {
        // Collects the active children that come before this series in its block and stops on
        // reaching it. If this series is not among the children, all active children are
        // collected.
        Block b = currentBlock();
        com.mirafen.collation.NestedArray list = new com.mirafen.collation.NestedArray(CellBorderInfo.class);
        for (int i = 0; i < b.getChildCount(); ++i) {
            CellBorderInfo other = b.getChildAt(i);
            if (other == this)
                break;
            if (other.active)
                list.add((Object) other);
        }
        return list;
    }

    /** The place of the series in its stack (0 at the bottom). */
    public int getStackIndex() {
        // The number of active siblings below this series: with two active siblings before it, the
        // result is 2.
        return getStackedCharts().size();
    }

    public SeriesStats getTotals() {
        return stats;
    }

    /** The range of the points' categories: from the first (start) to past the last (end). */
    public static class Domain {
        public final Bounds start = new Bounds();
        public final Bounds end = new Bounds();
    }

    /**
     * The start is at 0,0 and the end x is the point count; the end y is left as new Bounds gives
     * it.
     */
    public Domain getDomain() {
        Domain domain = new Domain();
        domain.start.setX(0);
        domain.start.setY(0);
        domain.end.setX(getSeriesCount());
        return domain;
    }

    /** The value of point i as the data of the chart give it, NaN when it has none. */
    public double getModelValue(int i) {
        // For the extra slot of a special group, this sums the absolute values of the earlier
        // points that sit in the second plot and skips NaN: values -2, 3 and NaN give 5. Any other
        // point reads the chart data by series index and point.
        Block block = currentBlock();
        if (block != null && block.isSpecial() && i == getSliceCount()) {
            // the slice of the first pie of a pie of pie: the total of the second plot
            double total = 0;
            for (int j = 0; j < i; j++) {
                if (isInSecondPlot(j)) {
                    double v = getConfig().getChartData().getValue(index, j);
                    if (!Double.isNaN(v))
                        total += Math.abs(v);
                }
            }
            return total;
        }
        return getConfig().getChartData().getValue(index, i);
    }

    public DataPoint getValueAt(int i) {
        // The point is marked valid only when its value is not NaN; the x comes from the chart
        // data.
        double v = getModelValue(i);
        return new DataPoint(i, getConfig().getChartData().getXValue(index, i), v, !Double.isNaN(v));
    }

    /** The points a trend line is fitted to: x the position from 1, y the value. */
    public com.mirafen.collation.NestedArray getDefaultData() {
        // Skips NaN values and numbers x from 1 by position, so values 4, NaN, 6 give points (1,4)
        // and (3,6).
        com.mirafen.collation.NestedArray list = new com.mirafen.collation.NestedArray(DataPoint.class);
        int n = getPointCount();
        for (int i = 0; i < n; ++i) {
            double v = getModelValue(i);
            if (!Double.isNaN(v))
                list.add((Object) new DataPoint(i, i + 1, v, true));
        }
        return list;
    }

    public com.mirafen.collation.NestedArray getFitSource() {
        return getDefaultData();
    }

    /**
     * The sum of the series' values, of their sizes for a category axis (every point counts as
     * one) or of the values taken as positive for a pie.
     */
    public double measure(boolean category) {
        // Over the slices, the category mode counts the plotted points and the value mode adds
        // their pie values. When there are more points than slices, the total point's pie value is
        // added in both modes.
        double sum = 0;
        int n = getSliceCount();
        for (int i = 0; i < n; ++i) {
            ChartSeries p = getOrCreateSeries(i);
            sum += category ? (p.isPlotted() ? 1 : 0) : p.getPieValue();
        }
        if (getSeriesCount() > n)
            sum += getTotalPoint().getPieValue();
        return sum;
    }

    /** The smallest size a label of the series may take, in pixels. */
    public int getLimit() {
        return 4;
    }

    public short getExplosion() {
        return 0;
    }

    public boolean isInSecondPlot(int point) {
        Block b = currentBlock();
        // Only points below the adjusted count can be in the second plot; without a block, none
        // are.
        return b != null && point < getSeriesCountAdjusted() && b.textFormat.isInSecondPlot(point);
    }

    public String getName() {
        // Falls back to the config's formatted name when the chart data gives no name.
        String name = getConfig().getChartData().getSeriesName(index);
        return name != null ? name : getConfig().formatName(index);
    }

    public String getCategoryText(int i) {
        Block block = currentBlock();
        if (block != null && block.isSpecial() && i == getSliceCount())
            return "Other"; // the slice of a pie of pie that stands for the second plot
        return getConfig().getChartData().getCategory(i);
    }

    public String formatValue(double value) {
        return GridLayout.format(value);
    }

    /** The unit text a trend line label adds to its numbers: none. */
    public String getUnitSuffix() {
        return "";
    }

    /**
     * The reference is read from the model with 1 for values; without a model the reference is
     * null.
     */
    public com.mirafen.core.ValueRef getValuesRef() {
        SheetModel model = getConfig().getModel();
        return new com.mirafen.core.ValueRef(index, com.mirafen.core.ValueRef.VALUES,
            model != null ? model.getReference(index, 1) : null);
    }

    public com.mirafen.core.ValueRef getCategoriesRef() {
        SheetModel model = getConfig().getModel();
        // The reference is read with 2 for categories; without a model it is null.
        return new com.mirafen.core.ValueRef(index, com.mirafen.core.ValueRef.CATEGORIES,
            model != null ? model.getReference(index, 2) : null);
    }

    public Calculator getEvaluator() {
        return getConfig().getCalculator();
    }

    /**
     * Returns the trend lines list itself.
     */
    public com.mirafen.collation.NestedArray getSeriesList() {
        return trendLines;
    }

    public int getSheetIndex() {
        return getSheetState().getIndex();
    }

    /** The extent trend lines reach before the points (low values, or x when x is set). */
    public double getStartExtent(boolean x, boolean outer) {
        return computeExtreme(true, !x);
    }

    /** The extent the error bars reach past the points. */
    public double getEndExtent(boolean x, boolean outer) {
        // With x false, this is the minimum over matching entries, and with x true the maximum;
        // outer chooses high or low.
        return computeExtremeEntries(!x, outer);
    }

    /**
     * Matches the four entries made in the constructor.
     */
    public int getEntryCount() {
        return 4;
    }

    // legend

    public void addEntries(ContainerCell legend) {
        // Adds the series' own legend entry, the one copyFrom rebuilds.
        legend.addChild(legendEntry);
    }

    public void addSecondaryEntries(ContainerCell legend) {
        addTrendLineEntries(legend);
    }

    public void addSeriesEntries(ContainerCell legend) {
        // One legend entry per slice, so a pie of pie group's extra point gets none.
        int n = getSliceCount();
        for (int i = 0; i < n; ++i)
            legend.addChild(getOrCreateSeries(i).getLegendEntry());
    }

    public void addTrendLineEntries(ContainerCell legend) {
        int n = trendLineCount();
        // Each trend line builds its entry with this series and its own index.
        for (int i = 0; i < n; ++i)
            legend.addChild(getOrCreateTrendLine(i).getLegendEntry(this, i));
    }

    // the passes of the worksheet over its series

    public void accept(com.mirafen.collation.Visitor visitor) {
        applyTo(visitor);
    }

    /** Adds the state of the series to a snapshot of the chart. */
    public void applySnapshot(Snapshot snapshot) {
        // Records only the borders: the custom point borders and, unless all points are custom,
        // the own border.
        addBackwardSnapshots(snapshot);
    }

    /** Takes the whole state of the series back from a snapshot. */
    public void revertSnapshot(Snapshot snapshot) {
        // Takes back bounds, flags, border and label layouts, each step only when its part of the
        // snapshot changed.
        applyPrimary(snapshot);
        applyStats(snapshot);
        applyRanges(snapshot);
        applyEntries(snapshot);
    }

    /**
     * Takes back only bounds and flags.
     */
    public void restoreSnapshot(Snapshot snapshot) {
        applyPrimary(snapshot);
        applyStats(snapshot);
    }

    /**
     * Takes back only the border.
     */
    public void mergeSnapshot(Snapshot snapshot) {
        applyRanges(snapshot);
    }

    /**
     * Takes back only the label layouts.
     */
    public void replaySnapshot(Snapshot snapshot) {
        applyEntries(snapshot);
    }

    public void initialize() {
        reset();
    }

    public void clearFlags() {
        flags.restoreDefaults(index);
    }

    /** The series takes the points of the data of the chart. */
    public void fitToData() {
        // The chart data gives the point count by this series' index.
        int points = getConfig().getChartData().getPointCount(index);
        Block block = currentBlock();
        // the slice of a pie of pie that stands for its second plot is a point of its own
        ensureSeriesCount(block != null && block.isSpecial() ? points + 1 : points);
        // The points read their values again.
        invalidateAll();
        stats.invalidate();
    }

    public void refresh() {
        // Clears the caches of all parts and marks the statistics to be computed again, without
        // resizing the points.
        invalidateAll();
        stats.invalidate();
    }

    public void relayout() {
        resetState();
    }

    public void release() {
        releaseAll();
    }

    public void resize(short from, short to, boolean reset) {
        resizeBorders(from, to, reset);
    }

    /**
     * The statistics are always invalidated; cells are marked dirty, without the extra bit, only
     * when signal is set.
     */
    public void invalidate(boolean signal) {
        stats.invalidate();
        if (signal)
            markCellsDirty(false);
    }

    /** Shows the series only where restricted is off (restrict hides it in a protected view). */
    public void applyRestriction(boolean restricted) {
        // Sets frozen directly; unlike setFrozen, it sends no change notification.
        frozen = restricted;
    }

    public void setStyle(short style, boolean refresh) {
        // The refresh flag only decides whether the worksheet caches are invalidated after a kind
        // change.
        setStyleIfChanged(style, refresh);
    }

    public void setLineStyle(short style, boolean refresh) {
        // Changes only the own border's line, not the points' borders.
        border.getLine().setLineStyle(style);
        if (refresh)
            markCellsDirty(false);
    }

    public void setLineWidth(int width, boolean refresh) {
        border.getLine().setWidth(width);
        if (refresh)
            markCellsDirty(false);
    }

    // the section (axis group) of the series

    public boolean isSectionAssigned() {
        // True once a block is set.
        return block != null;
    }

    public int getSectionIndex() {
        return getSheetState().getIndex();
    }

    public void setSectionIndex(int section, boolean update) {
        // Unlike setWidthIfChanged, this moves the series to the section even when it is already
        // there, keeping its kind.
        applyStyle(section, getKind(), update);
    }

    public void setChanged(boolean markSheet) {
        // Once set here, the flag stays set; the config is marked changed only when markSheet is
        // set.
        changed = true;
        if (markSheet)
            getConfig().markChanged();
    }

    public boolean isChanged() {
        return changed;
    }

    /** The series changed: its statistics and the layout of the chart are made again. */
    public void notifyChanged() {
        // Invalidates the statistics and marks the layout dirty without the extra bit.
        stats.invalidate();
        markLayoutDirty(false);
    }

    /** The series takes the fill and line of a snapshot of formats. */
    public void applyStyle(Snapshot snapshot) {
        // Creates the format on first use, gives the snapshot's fill and line to its area and line
        // formats, then marks cells dirty.
        snapshot.applyFill(getFormat().areaFormat);
        snapshot.applyLine(getFormat().lineFormat);
        markCellsDirty(false);
    }
}
