/*
 * Keeps the ordered item list of one pivot field together with its total, sort, show and format
 * options, built from the values of the model Cell held in context. rebuild, or
 * rebuildFromTemplate for a derived grouping, drops items whose values went missing and adds one
 * for each value that has none; rebuildFromFlags then appends the total items counted by
 * activeCount, which appendCell keeps at the end of cells. Sorting by a data field goes through
 * CalcPass, which has the worksheet fill one number per value position and then sorts the list.
 * ReorderJob reuses that pass to pick the top maxDepth items, puts the list back in its earlier
 * order and holds the picked items as a snapshot; getCellView, getVisibleSize and getSnapshot read
 * that snapshot while reorderJob is set. The two ObjectLinks hold the data items measured for
 * showing (onEditDone) and for sorting (onRecalcDone), and their release handlers clear them
 * together with broken or copying.
 */
package com.mirafen.pivot;

import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CellData;
import com.mirafen.CellException;
import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.Collators;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.Link;
import com.mirafen.collation.ObjectLink;
import com.mirafen.collation.StringCollator;
import com.mirafen.collation.TextBuffer;

public class FormulaChain extends ChainBase implements Cell.Observer {

    private final com.mirafen.collation.StringSink dirtyRanges;
    private final com.mirafen.collation.StringSink dependentRanges;
    /**
     * Scratch number and text buffer that evaluate reuses on every call rather than allocating new
     * ones.
     */
    private final CellData numericValue;
    private final TextBuffer resultBuffer;
    /**
     * Created on first use by getCalcPass and kept for the life of the chain.
     */
    private CalcPass calcPass;
    /**
     * Set only by enableSnapshot while broken is true, and cleared by disableSnapshot. While it is
     * set, getCellView, getVisibleSize and getSnapshot read the snapshot instead of cells.
     */
    private ReorderJob reorderJob;
    /**
     * True while ReorderJob runs the value pass.
     */
    private boolean evaluating;
    /**
     * True only while CalcPass sorts cells.
     */
    private boolean updating;
    /**
     * Index into the bounds' format table that reloadCurrentFormat reads. It has nothing to do
     * with getPendingIndex, which reads pendingCell.
     */
    private int pendingIndex;
    /**
     * Value items first, then activeCount total items. relinkCells also uses the entries by value
     * position to map a position back to its item through setParent and getParent.
     */
    private final PivotItem.ItemList cells;
    /**
     * NONE adds no total items, AUTOMATIC adds one, and CUSTOM adds one for each set entry of
     * enabledFlags.
     */
    private ChainSettings.Type chainType;
    /**
     * One flag per custom subtotal, 11 in all; reset and validateBlocks rely on that count.
     */
    private boolean[] enabledFlags;
    /**
     * Number of total items at the tail of cells. appendCell inserts before them and
     * countVisibleRows subtracts them.
     */
    private int activeCount;

    /**
     * Option flags. Several are reached under other names: suspended through isOpaque and
     * setMirror, locked through isStrict and setCopyPending, stale through isLazy and
     * setEditPending, pinned through isCacheable and setPinnedRows, autoCalc through isAsync and
     * setAutoFit.
     */
    private boolean suspended;
    private boolean locked;
    private boolean stale;
    private boolean pinned;
    private boolean autoCalc;
    /**
     * copying and recalcOnEdit together make up getEditState: 0 when not copying, 1 when copying
     * with recalcOnEdit, 2 when copying without it.
     */
    private boolean copying;
    /**
     * Sort direction of the value pass: CalcPass passes !recalcOnEdit to cells.sort, so true gives
     * the same call sortItems makes for an ascending sort.
     */
    private boolean recalcOnEdit;
    /**
     * While true, enableSnapshot builds a ReorderJob. Releasing the onEditDone data item clears
     * it.
     */
    private boolean broken;
    /**
     * ReorderJob sorts by value with recalcOnEdit set to !shared, so true gives the descending
     * pass that keeps the largest items; getSort reports it as 1.
     */
    private boolean shared;
    private boolean filtered;
    private boolean hidden;
    private boolean blank;
    private boolean merged;
    private boolean protectedFlag;

    /**
     * Number of items ReorderJob keeps (10 in the first constructor); items that tie the last kept
     * value are kept beyond it.
     */
    private int maxDepth;
    /**
     * Positions of the onEditDone and onRecalcDone data items among the worksheet's data items, -1
     * when unlinked. They are recomputed only when cachedRowIndex or cachedColIndex is passed
     * true, and otherwise hold whatever setRowIndex or setColIndex stored.
     */
    private int rowCacheIndex;
    private int colCacheIndex;
    private String formulaText;
    private NumberFormat currentFormat;
    /**
     * Model revision at the last rebuild. When it differs, rebuild clears cells, and invalidate
     * sets it to -1 to force that.
     */
    private int lastRevision;

    /**
     * inFlow and anyItemHidden are sticky: their setters refuse to clear them while any item is
     * still flagged or hidden.
     */
    private boolean inFlow;
    private boolean anyItemHidden;
    /**
     * True while the items are selected. newCell and insertCell select each new item when it is
     * set, so the selection stays complete.
     */
    private boolean built;
    /**
     * Registers this chain with the model as an observer; releaseLinks disposes it.
     */
    private final Link changeListener;
    private ObjectLink onEditDone;
    private ObjectLink onRecalcDone;
    private final Cell context;
    /**
     * Item chosen by position through setPendingIndexValue; getPendingIndexRaw reports it as 32765
     * when null.
     */
    private PivotItem pendingCell;

    /**
     * One value pass: fetches a number per model value for the on-recalc data item and sorts cells
     * by it.
     */
    protected class CalcPass {

        /**
         * Indexed by model value position (getField().getPosition()), with length getValueCount().
         * It is null whenever no on-recalc data item was linked during the last computeValues.
         */
        private transient double[] values;

        /**
         * Valid only after computeValues filled values, which takes a linked on-recalc data item.
         */
        protected double valueAt(int index) {
            return values[index];
        }

        /**
         * Numbers from an earlier pass are dropped first, so a pass without a handler never sorts
         * by stale values. With a handler, the model is refreshed before the worksheet reads the
         * handler's owner cell and slot and fills one double per value position.
         */
        protected void computeValues() throws ModelException {
            cells.resetOrder();
            values = null;
            int i = 0;
            Cell pEditDoneCell = context;
            Cell pCell = null;
            if (hasOnRecalcDone()) {
                getModel().refresh();
                DataItem handler = getOnRecalcDone();
                pCell = handler.getOwner().getCell();
                pEditDoneCell = pCell;
                i = handler.getSlot();
                values = new double[getModel().getValueCount()];
                getWorksheet().computeValues(FormulaChain.this, pCell, (short) i,
                        values);
            }
            setUpdating(true);
            // The updating flag brackets only the sort, so isUpdating tells listeners the order
            // change comes from this pass.
            cells.sort(!recalcOnEdit);
            setUpdating(false);
        }

        /**
         * Applies the permutation held in the items' target indexes, one cycle at a time; a
         * negative target t stands for -t-1 (-3 means 2). For example, items A, B, C with targets
         * 2, 0, 1: at i 0, A goes to 2, C moves to 1 and B is left for 0, giving B, C, A. The
         * targets need to form a permutation of 0 to count-1, or the inner loop does not come back
         * to i.
         */
        protected void reorderCells() {
            for (int i = 0; i < cells.count(); i++) {
                PivotItem pCurrent = getCell(i);
                int newIndex = pCurrent.getTargetIndex();
                if (newIndex < 0) {
                    newIndex = -newIndex - 1;
                }
                if (newIndex != i) {
                    do {
                        PivotItem pOldTarget = getCell(newIndex);
                        cells.set(newIndex, pCurrent);
                        pCurrent = pOldTarget;
                        newIndex = pCurrent.getTargetIndex();
                        if (newIndex < 0) {
                            newIndex = -newIndex - 1;
                        }
                    } while (newIndex != i);
                    cells.set(i, pCurrent);
                }
            }
        }
    }

    /**
     * Snapshot of the items an automatic show keeps, in the list's own order. Its whole work
     * happens in the constructor.
     */
    protected class ReorderJob {

        /**
         * Kept items, plus unlinked items, in list order; getCellView and getVisibleSize read
         * this.
         */
        private transient PivotItem.ItemList cellList;
        /**
         * Kept items by value position, null for a value that was left out; getSnapshot reads
         * this.
         */
        private transient PivotItem[] cellArray;

        protected PivotItem cellAt(int index) {
            return cellList.itemAt(index);
        }

        protected int cellCount() {
            return cellList.count();
        }

        protected PivotItem arrayCellAt(int index) {
            return cellArray[index];
        }

        /**
         * Borrows the value pass: copying is forced on, the direction comes from shared, and
         * onRecalcDone temporarily points at the on-edit data item so the pass measures by it. The
         * finally block restores all three and evaluating, whether or not the pass fails.
         */
        protected ReorderJob() {
            CalcPass pCalcPass = getCalcPass();
            cellList = new PivotItem.ItemList();
            cellArray = new PivotItem[cells.count()];
            boolean oldCopying = copying;
            boolean oldRecalcEdit = recalcOnEdit;
            DataItem oldRecalcDone = getOnRecalcDone();
            copying = true;
            recalcOnEdit = !shared;
            onRecalcDone.set(getOnEditDone());
            try {
                setEvaluating(true);
                pCalcPass.computeValues();
                setEvaluating(false);
                int num = 0;
                double dLastValue = Double.NaN;
                // Items not reached below stay marked sorted: the layout leaves out their records.
                for (int i = 0; i < cells.count(); i++) {
                    cells.itemAt(i).setSorted(cells.itemAt(i).isLinked());
                }
                // Only linked, present, shown items count toward maxDepth. Once maxDepth is
                // reached, further items are kept only while their value equals the last kept one;
                // with no on-edit item the loop stops there. For example, with maxDepth 3 and
                // descending values 9, 7, 5, 5, 4, it keeps four items and stops at 4. dLastValue
                // starts as NaN, so maxDepth 0 keeps nothing. values is read only under
                // hasOnEditDone, the same condition under which the pass filled it.
                for (int i = 0; i < cells.count(); i++) {
                    PivotItem pCurrent = cells.itemAt(i);
                    if (pCurrent.isLinked() && !pCurrent.isRemoved() && !pCurrent.isHidden()) {
                        if (num >= maxDepth) {
                            if (!hasOnEditDone() || pCalcPass.values[pCurrent.getField().getPosition()] != dLastValue) {
                                break;
                            }
                        }
                        if (hasOnEditDone()) {
                            dLastValue = pCalcPass.values[pCurrent.getField().getPosition()];
                        }
                        // Marks the item as included. Every item keeps the target of its place
                        // before the sort, so the targets stay a permutation for reorderCells.
                        pCurrent.setSorted(false);
                        num++;
                    }
                }
                // Undoes the sort: each item goes back to its place before the pass, so only the
                // snapshot carries the kept items.
                pCalcPass.reorderCells();
                for (int i = 0; i < cells.count(); i++) {
                    PivotItem pCurrent = cells.itemAt(i);
                    if (pCurrent.isIncluded() || !pCurrent.isLinked()) {
                        cellList.add((Object) pCurrent);
                        // The view index is the item's place in the unsorted list.
                        pCurrent.setViewIndex(pCurrent.getTargetIndex());
                        if (pCurrent.getField() != null) {
                            cellArray[pCurrent.getField().getPosition()] = pCurrent;
                        }
                    }
                }
            } catch (ModelException i) {
                getCalcPass().reorderCells();
            } finally {
                copying = oldCopying;
                recalcOnEdit = oldRecalcEdit;
                onRecalcDone.set(oldRecalcDone);
                setEvaluating(false);
            }
        }
    }
    /**
     * Set through setExportMode and read by isExport. copyFrom does not carry it over.
     */
    boolean exportMode = false;

    /**
     * New chain for a model. The chain type is NONE when the model's grouping has a base cell and
     * AUTOMATIC otherwise. A model without a custom layout starts with stale, pinned and locked
     * set.
     */
    FormulaChain(Worksheet sheet, Cell model) {
        super(sheet);
        dirtyRanges = new com.mirafen.collation.StringSink();
        dependentRanges = new com.mirafen.collation.StringSink();
        built = false;
        // Release handler: when the on-edit data item goes away, the link is cleared and broken is
        // cleared, so no further snapshot is built.
        onEditDone = new ObjectLink(new DataItem.ReleaseHandler() {

            @Override
            public void released(DataItem owner) {
                setOnEditDone((DataItem) null);
                broken = false;
            }
        });
        // When the on-recalc data item goes away, copying is cleared, so isManualSort and
        // sortItems stop sorting by value.
        onRecalcDone = new ObjectLink(new DataItem.ReleaseHandler() {

            @Override
            public void released(DataItem owner) {
                setOnRecalcDone((DataItem) null);
                copying = false;
            }
        });
        context = model;
        changeListener = new ObjectLink(this, model);
        activeCount = 0;
        FieldGrouping appendixData = model.getGrouping();
        Cell baseCell = appendixData != null ? appendixData.getBaseCell()
                : null;
        if (baseCell != null) {
            chainType = ChainSettings.Type.NONE;
        } else {
            chainType = ChainSettings.Type.AUTOMATIC;
        }

        enabledFlags = new boolean[11];
        cells = new PivotItem.ItemList();
        suspended = false;
        if (!model.hasCustomLayout()) {
            stale = true;
            pinned = true;
            locked = true;
        }
        autoCalc = true;
        copying = false;
        recalcOnEdit = true;
        broken = false;
        shared = true;
        maxDepth = 10;
        filtered = model.isFiltered();
        hidden = false;
        blank = false;
        merged = false;
        protectedFlag = false;
        // Has to follow the assignment of context, because usesSharedFormat reads the model
        // through getModel.
        if (usesSharedFormat()) {
            currentFormat = context.getGrouping().createFormat(getBounds());
        } else {
            currentFormat = getBounds().getDefaultFormat();
        }
        numericValue = new CellData();
        resultBuffer = new TextBuffer();
    }

    /**
     * Chain with its own range name and room for count items. Unlike the other constructor, it
     * sets no option: flags stay false, maxDepth is 0, currentFormat is null and the chain type is
     * NONE.
     */
    FormulaChain(Worksheet sheet, Cell model, int count, com.mirafen.collation.StringSink range) {
        super(sheet, range);
        dirtyRanges = new com.mirafen.collation.StringSink();
        dependentRanges = new com.mirafen.collation.StringSink();
        built = false;
        onEditDone = new ObjectLink(new DataItem.ReleaseHandler() {

            @Override
            public void released(DataItem owner) {
                setOnEditDone((DataItem) null);
                broken = false;
            }
        });
        onRecalcDone = new ObjectLink(new DataItem.ReleaseHandler() {

            @Override
            public void released(DataItem owner) {
                setOnRecalcDone((DataItem) null);
                copying = false;
            }
        });
        context = model;
        changeListener = new ObjectLink(this, model);
        activeCount = 0;
        chainType = ChainSettings.Type.NONE;
        enabledFlags = new boolean[11];
        cells = new PivotItem.ItemList();
        numericValue = new CellData();
        resultBuffer = new TextBuffer();
        cells.ensureCapacity(count);
    }

    /**
     * Appends at the very end of cells, after any totals. A negative value index gives an item
     * with no field, as rebuildFromFlags and addItem use for totals.
     */
    protected PivotItem newCell(int ftyp, int noOfcells, com.mirafen.collation.StringSink r) {
        CellValue pField = noOfcells < 0 ? null : context.getValue(noOfcells);
        PivotItem pCell = new PivotItem(this, ftyp, pField, r);
        if (built) {
            pCell.select();
        }
        cells.add((Object) pCell);
        return pCell;
    }

    /**
     * Inserts at the given index, shifting later items; activeCount is not changed.
     */
    protected PivotItem insertCell(CellValue field, int index) {
        PivotItem pCell = new PivotItem(this, field);
        if (built) {
            pCell.select();
        }
        cells.insert(pCell, index);
        return pCell;
    }

    /**
     * Inserts just before the trailing total items. For example, with 7 items and an activeCount
     * of 2, the new item goes to index 5.
     */
    protected PivotItem appendCell(CellValue field) {
        return insertCell(field, cells.count() - activeCount);
    }

    /**
     * Appends total items without removing earlier ones. rebuild and rebuildFromTemplate call
     * removeUnlinked first, which resets activeCount to 0. In CUSTOM mode each set flag i adds an
     * item of level PivotItem.getLevel(i); with chain type NONE, activeCount is left as it was.
     */
    protected void rebuildFromFlags() {
        if (chainType == ChainSettings.Type.CUSTOM) {
            activeCount = 0;
            for (int i = 0; i < enabledFlags.length; i++) {
                if (enabledFlags[i]) {
                    newCell(PivotItem.getLevel(i), -1, null);
                    activeCount++;
                }
            }
        } else if (chainType == ChainSettings.Type.AUTOMATIC) {
            activeCount = 1;
            newCell(1, -1, null);
        }
    }

    /**
     * Creates a chain for the copied worksheet and model.
     *
     * @return CellArray
     */
    @Override
    public CellArray copy(CopyInfo util) {
        // The new chain starts with the first constructor's defaults; copyFrom then overwrites
        // them with this chain's state.
        return new FormulaChain(getWorksheet().duplicate(util),
                context.duplicate(util));
    }

    /**
     * Copies the state of another chain into this one.
     */
    @Override
    public void copyFrom(com.mirafen.collation.CopyableValue value, CopyInfo util) {
        // Assumes value is a FormulaChain. Both enabledFlags arrays have 11 entries, so arraycopy
        // copies them all. The number format and the pending item are duplicated through util;
        // formulaText is shared as the same string. The fields declared further down (sort, show,
        // layout and page options), exportMode, counter and addedCount are not copied.
        FormulaChain pOther = (FormulaChain) value;
        cells.copy(pOther.cells, util);
        chainType = pOther.chainType;
        System.arraycopy(pOther.enabledFlags, 0, enabledFlags, 0,
                enabledFlags.length);
        activeCount = pOther.activeCount;
        suspended = pOther.suspended;
        locked = pOther.locked;
        stale = pOther.stale;
        pinned = pOther.pinned;
        autoCalc = pOther.autoCalc;
        copying = pOther.copying;
        recalcOnEdit = pOther.recalcOnEdit;
        broken = pOther.broken;
        shared = pOther.shared;
        filtered = pOther.filtered;
        hidden = pOther.hidden;
        blank = pOther.blank;
        merged = pOther.merged;
        protectedFlag = pOther.protectedFlag;
        maxDepth = pOther.maxDepth;
        rowCacheIndex = pOther.rowCacheIndex;
        colCacheIndex = pOther.colCacheIndex;
        formulaText = pOther.formulaText;
        currentFormat = pOther.currentFormat.duplicate(util);
        lastRevision = pOther.lastRevision;
        inFlow = pOther.inFlow;
        anyItemHidden = pOther.anyItemHidden;
        built = pOther.built;
        onEditDone.copy(pOther.onEditDone, util);
        onRecalcDone.copy(pOther.onRecalcDone, util);
        super.copyFrom(value, util);
        pendingCell = pOther.pendingCell != null ? (PivotItem) pOther.pendingCell.duplicate(util)
                : null;
    }

    @Override
    protected void releaseLinks() {
        // Disposes all three links, so the model no longer notifies this chain and neither data
        // item is tracked.
        changeListener.dispose();
        onEditDone.dispose();
        onRecalcDone.dispose();
    }

    @Override
    void enableCells() {
        // Selects every item and the total ref once; built guards against selecting twice.
        if (!built) {
            int i = getSize();
            while (i-- > 0) {
                PivotItem pCell = getCell(i);
                pCell.select();
            }
            getTotalRef().select();
            built = true;
        }
    }

    @Override
    void disableCells() {
        // Clears built before deselecting, so items added meanwhile are not selected by newCell or
        // insertCell.
        built = false;
        int i = getSize();
        while (i-- > 0) {
            PivotItem pCell = getCell(i);
            pCell.deselect();
        }
        getTotalRef().deselect();
    }

    @Override
    boolean isEnabled() {
        return built;
    }

    /**
     * Picks which items to select from the bit mask. 15 selects everything. 8 alone selects just
     * the last visible item and returns true if one exists. 0 selects the only item when there is
     * exactly one. Any other value goes through the bit walk below. The result reports whether
     * anything was selected.
     */
    @Override
    public boolean applyMode(int fMap) {
        boolean selected = false;
        int i = getSize();
        if (fMap == 15) {
            enableCells();
            selected = true;
        } else if (fMap == 8) {
            disableCells();
            PivotItem fest = null;
            while (i-- > 0) {
                PivotItem pCell = getCell(i);
                if (pCell.isVisible()) {
                    fest = pCell;
                    break;
                }
            }
            if (fest != null) {
                fest.select();
                return true;
            }
        } else if (fMap == 0) {
            disableCells();
            if (i == 1) {
                PivotItem theCell = getCell(0);
                theCell.select();
                selected = true;
            }
        } else {
            disableCells();
            // bit 1 selects the first visible item, bits 2 and 4 alternate over the
            // following ones; the last one also needs bit 8
            boolean tltr = (fMap & 1) != 0;
            boolean ltr = false;
            PivotItem prevCell = null;
            int r = 0;
            for (; r < i; r++) {
                prevCell = getCell(r);
                if (prevCell.isVisible()) {
                    break;
                }
            }
            // Selection of each visible item is decided only when the next visible one is found,
            // so the last one is handled after the loop. For example, with mask 3 and four visible
            // items, the first and second are selected, the third is not (bit 4), and the fourth
            // would need bit 8 as well.
            for (r = r + 1; r < i; r++) {
                PivotItem pCell = getCell(r);
                if (pCell.isVisible()) {
                    if (tltr) {
                        prevCell.select();
                        selected = true;
                    }
                    prevCell = pCell;
                    tltr = (fMap & (ltr ? 4 : 2)) != 0;
                    ltr = !ltr;
                }
            }
            if (tltr && (fMap & 8) != 0 && prevCell != null) {
                prevCell.select();
                selected = true;
            }
        }
        return selected;
    }

    @Override
    protected boolean hasRoom() {
        // Same bound on the model's values that rebuild enforces with TOO_MANY_ITEMS.
        return context.getUsedCount() < 32500;
    }

    protected final ChainSettings.Type getChainType() {
        return chainType;
    }

    protected final void setChainType(ChainSettings.Type value) {
        chainType = value;
    }

    protected final int getActiveCount() {
        return activeCount;
    }

    protected final void setActiveCount(int aCount) {
        activeCount = aCount;
    }

    protected final boolean isEnabledFlag(int f) {
        return enabledFlags[f];
    }

    /**
     * Enabling a flag is refused while the worksheet has calculated items. Clearing a flag is
     * always allowed.
     */
    protected final void setFlag(int f, boolean value) throws FlagException {
        // Only enabling is checked: while the worksheet's field list has entries it throws
        // FlagException.LOCKED and leaves the flag as it was.
        if (value && getWorksheet().getFieldList().size() > 0) {
            throw new FlagException(FlagException.LOCKED);
        }
        enabledFlags[f] = value;
    }

    protected final boolean anyFlagSet() {
        for (int i = 0; i < enabledFlags.length; i++) {
            if (enabledFlags[i]) {
                return true;
            }
        }
        return false;
    }

    protected void setOnEditDone(DataItem handler) {
        onEditDone.set(handler);
    }

    protected void setOnRecalcDone(DataItem handler) {
        onRecalcDone.set(handler);
    }

    protected boolean hasOnEditDone() {
        return onEditDone.isSet();
    }

    protected boolean hasOnRecalcDone() {
        return onRecalcDone.isSet();
    }

    protected DataItem getOnEditDone() {
        return (DataItem) onEditDone.get();
    }

    protected DataItem getOnRecalcDone() {
        return (DataItem) onRecalcDone.get();
    }

    protected final int getMaxDepth() {
        return maxDepth;
    }

    protected final void setMaxDepth(int depth) {
        maxDepth = depth;
    }

    /**
     * With true, re-reads the on-edit data item's position from the worksheet's data items (-1
     * when unlinked) and caches it. With false, it returns the cached value, which setRowIndex may
     * have replaced.
     */
    protected final int cachedRowIndex(boolean forFormula) {
        if (forFormula) {
            if (!hasOnEditDone()) {
                rowCacheIndex = -1;
            } else {
                rowCacheIndex = getWorksheet().getDataItems().indexOf(getOnEditDone());
            }
        }
        return rowCacheIndex;
    }

    /**
     * Same as cachedRowIndex, but for the on-recalc data item and colCacheIndex.
     */
    protected final int cachedColIndex(boolean forFormula) {
        if (forFormula) {
            if (!hasOnRecalcDone()) {
                colCacheIndex = -1;
            } else {
                colCacheIndex = getWorksheet().getDataItems().indexOf(getOnRecalcDone());
            }
        }
        return colCacheIndex;
    }

    protected final void setRowIndex(int index) {
        rowCacheIndex = index;
    }

    protected final void setColIndex(int index) {
        colCacheIndex = index;
    }

    protected final void setFormulaText(String text) {
        formulaText = text;
    }

    protected final String getFormulaText() {
        return formulaText;
    }

    protected final boolean isCopying() {
        return copying;
    }

    protected final boolean isRecalcOnEdit() {
        return recalcOnEdit;
    }

    protected final boolean isBroken() {
        return broken;
    }

    protected final boolean isShared() {
        return shared;
    }

    protected final boolean isFiltered() {
        return filtered;
    }

    protected final boolean isHidden() {
        return hidden;
    }

    protected final boolean isEvaluating() {
        return evaluating;
    }

    protected final boolean isUpdating() {
        return updating;
    }

    protected final void setSuspended(boolean value) {
        suspended = value;
    }

    protected final void setLocked(boolean value) {
        locked = value;
    }

    protected final void setStale(boolean value) {
        stale = value;
    }

    protected final void setPinned(boolean value) {
        pinned = value;
    }

    protected final void setAutoCalc(boolean value) {
        autoCalc = value;
    }

    protected final void setCopying(boolean value) {
        copying = value;
    }

    protected final void setRecalcOnEdit(boolean value) {
        recalcOnEdit = value;
    }

    protected final void setBroken(boolean value) {
        broken = value;
    }

    protected final void setShared(boolean value) {
        shared = value;
    }

    protected final void setFiltered(boolean value) {
        filtered = value;
    }

    protected final void setHidden(boolean value) {
        hidden = value;
    }

    protected final void setEvaluating(boolean value) {
        evaluating = value;
    }

    protected final void setUpdating(boolean value) {
        updating = value;
    }

    protected final boolean isBlank() {
        return blank;
    }

    protected final boolean isMerged() {
        return merged;
    }

    protected final boolean isProtected() {
        return protectedFlag;
    }

    /**
     * True only in CUSTOM mode with at least one total item present.
     */
    protected final boolean isActiveMode() {
        return activeCount > 0 && chainType == ChainSettings.Type.CUSTOM;
    }

    protected final void setBlank(boolean value) {
        blank = value;
    }

    protected final void setMerged(boolean value) {
        merged = value;
    }

    protected final void setProtected(boolean value) {
        protectedFlag = value;
    }

    @Override
    protected void reloadFormula() {
        reloadCurrentFormat();
    }

    protected final void setPendingIndex(int index) {
        pendingIndex = index;
    }

    /**
     * Replaces the current format with the bounds' format at pendingIndex; setPendingIndex has to
     * run first.
     */
    private void reloadCurrentFormat() {
        currentFormat = getBounds().getFormat(pendingIndex);
    }

    /**
     * With fromInherit on a shared-format model, a new format is created from the grouping on each
     * call; otherwise the chain's own format is returned.
     */
    @Override
    protected final NumberFormat getFormat(boolean fromInherit) {
        if (fromInherit && usesSharedFormat()) {
            return context.getGrouping().createFormat(getBounds());
        }
        return currentFormat;
    }

    @Override
    protected final NumberFormat getDefaultFormat() {
        return getFormat(false);
    }

    protected final void setFormat(NumberFormat value) {
        currentFormat = value;
    }

    /**
     * Formats the number with the chain's format. With autoNum, and only when that format is the
     * bounds' default itself (identity compare), the format is picked from the value: below 1
     * takes format 19, a whole number of 1 or more takes 14, and anything else takes 22. For
     * example, 0.5 and -3 take 19, 3.0 takes 14, and 2.5 takes 22 because IEEEremainder(2.5, 1) is
     * 0.5. The text comes from resultBuffer, which the next call writes over.
     */
    protected com.mirafen.collation.StringSink evaluate(double value, boolean autoNum) {
        numericValue.setNumber(value);
        NumberFormat format = getDefaultFormat();
        if (autoNum && format == getBounds().getDefaultFormat()) {
            if (value < 1) {
                format = getBounds().getFormat(19);
            } else {
                if (Math.IEEEremainder(value, 1) == 0D) {
                    format = getBounds().getFormat(14);
                } else {
                    format = getBounds().getFormat(22);
                }
            }
        }
        format.format(getFormatContext(), numericValue, resultBuffer);

        return resultBuffer.getText();
    }

    protected PivotItem getFirstCell() {
        return cells.itemAt(0);
    }

    /**
     * Starts at the last item before the totals in the current view and walks back over hidden
     * items until it finds one or gets a null item. For example, with 6 items in view and an
     * activeCount of 2, it starts at index 3.
     */
    protected PivotItem findLastVisibleCell() {
        int i = getVisibleSize() - (getActiveCount() + 1);
        PivotItem last = getCellView(i);
        while (last != null && last.isHidden()) {
            last = getCellView(--i);
        }
        return last;
    }

    protected boolean needsRecalc() {
        Cell pCell = getModel();
        return pCell.isModified() || pCell.isDirty();
    }

    /**
     * Returns the stored item while it is still in the list (by reference). Otherwise the item now
     * at its stored position stands in for it.
     */
    protected PivotItem getPendingCell() {
        PivotItem original = null;
        if (pendingCell != null) {
            if (indexOfRef((ItemRef) pendingCell) < 0) {
                original = getCell(pendingCell.getPosition());
            } else {
                original = pendingCell;
            }
        }
        return original;
    }

    /**
     * Valid only for a chain placed on the worksheet's third handler; any other placement throws
     * AssertionError. 32765 means no pending item and is reported as -1.
     */
    public int getPendingIndex() {
        if (getHandler() != getWorksheet().getThirdHandler()) {
            throw new java.lang.AssertionError();
        }
        int pi = getPendingIndexRaw();
        return pi != 32765 ? pi : -1;
    }

    /**
     * Accepts null, or only an item found in cells by reference; anything else throws
     * INVALID_ITEM.
     */
    protected void setPendingCell(PivotItem value) throws ModelException {
        if (value != null && indexOfRef((ItemRef) value) == -1) {
            throw new ModelException(ModelException.INVALID_ITEM);
        }
        pendingCell = value;
    }

    /**
     * 32765 clears the pending item, the same value getPendingIndexRaw reports for none; any other
     * index must name an item in cells.
     */
    protected void setPendingIndexValue(int index) throws ModelException {
        if (index == 32765) {
            pendingCell = null;
        } else {
            setPendingCell(getCell(index));
        }
    }

    protected int getPendingIndexRaw() {
        return pendingCell != null ? pendingCell.getPosition()
                : 32765;
    }

    protected PivotItem getCell(int index) {
        return cells.itemAt(index);
    }

    /**
     * The snapshot's item while a ReorderJob is set, otherwise the list's item.
     */
    protected PivotItem getCellView(int index) {
        return reorderJob != null ? reorderJob.cellAt(index) : cells.itemAt(index);
    }

    protected int indexOfRange(com.mirafen.collation.StringSink range) {
        return cells.find(range);
    }

    /**
     * newIndex counts positions after the item is taken out. For example, moving index 1 to 3 in
     * A, B, C, D, E gives A, C, D, B, E.
     */
    protected void moveCell(int newIndex, int oldIndex) {
        PivotItem pSelected = getCell(oldIndex);
        cells.removeRange(oldIndex, 1);
        cells.insert(pSelected, newIndex);
    }

    /**
     * Returns the base class's range name only, without the model-name fallback that this class's
     * getRangeOrDefault adds.
     */
    protected com.mirafen.collation.StringSink getRange() {
        return super.getRangeOrDefault();
    }

    protected boolean isInFlow() {
        return inFlow;
    }

    /**
     * Clearing is refused while any item is flagged. The scan runs from the end, and finding a
     * flagged item turns value back to true.
     */
    protected void setInFlow(boolean value) {
        if (inFlow && !value) {
            int i = getSize();
            do {
                if (--i < 0) {
                    inFlow = value;
                    return;
                }
            } while (!cells.itemAt(i).isFlagged());
            value = true;
        }
        inFlow = value;
    }

    protected boolean isAnyItemHidden() {
        return anyItemHidden;
    }

    /**
     * Likewise, anyItemHidden stays set while any item is hidden.
     */
    protected void setAnyItemHidden(boolean value) {
        if (anyItemHidden && !value) {
            int i = getSize();
            do {
                if (--i < 0) {
                    anyItemHidden = value;
                    return;
                }
            } while (!cells.itemAt(i).isHidden());
            value = true;
        }
        anyItemHidden = value;
    }

    protected CalcPass getCalcPass() {
        if (calcPass == null) {
            calcPass = new CalcPass();
        }
        return calcPass;
    }

    protected Cell getModel() {
        return context;
    }

    /**
     * Returns the first item whose field is the given one by identity. With compatible, it also
     * accepts a field whose value has the same class and is equal, or where both values are null.
     */
    private PivotItem findCell(CellValue field, boolean compatible) {
        Object value = field.getValue();
        int i = 0;
        int total = getSize();
        while (i < total) {
            PivotItem pCell = cells.itemAt(i);
            CellValue pCellField = pCell.getField();
            if (pCellField == field) {
                return pCell;
            }
            if (compatible) {
                Object other = pCellField.getValue();
                if (value == other
                        || (value != null && other != null
                        && value.getClass() == other.getClass() && value.equals(other))) {
                    return pCell;
                }
            }
            i++;
        }
        return null;
    }

    protected PivotItem findCellFor(CellValue field) {
        return findCell(field, false);
    }

    protected int getSize() {
        return cells.count();
    }

    /**
     * Count of the snapshot's items while a ReorderJob is set, otherwise the full list size.
     */
    protected int getVisibleSize() {
        return reorderJob != null ? reorderJob.cellCount() : cells.count();
    }

    /**
     * Walks backwards so removals do not skip the following item. activeCount goes to 0 because
     * rebuildFromFlags counts the totals again.
     */
    protected void removeUnlinked() {
        int i = getSize();
        while (--i >= 0) {
            PivotItem pCell = cells.itemAt(i);
            if (!pCell.isLinked()) {
                cells.remove(pCell);
            }
        }
        activeCount = 0;
    }

    /**
     * For each item with a field, records the item as parent of the entry at its value position,
     * so getCellAt can map a value position back to its item.
     */
    protected void relinkCells() {
        int i = getSize();
        while (--i >= 0) {
            PivotItem pCell = cells.itemAt(i);
            CellValue field = pCell.getField();
            if (field != null) {
                ((PivotItem) cells.elementAt(field.getPosition()))
                        .setParent(pCell);
            }
        }
    }

    protected PivotItem getCellAt(int fieldIndex) {
        return ((PivotItem) cells.elementAt(fieldIndex))
                .getParent();
    }

    /**
     * During a snapshot, returns null for a value the automatic show left out; otherwise it works
     * like getCellAt.
     */
    protected PivotItem getSnapshot(int fieldIndex) {
        return reorderJob != null ? reorderJob
                .arrayCellAt(fieldIndex)
                : cells.itemAt(fieldIndex)
                .getParent();
    }

    protected void clearAll() {
        cells.pack();
    }

    protected void resetCells() {
        for (int i = 0; i < cells.count(); i++) {
            getCell(i).setExpanded(false);
        }
    }

    protected void trimCells() {
        cells.renumber(0);
    }

    protected void recalc() throws ModelException {
        rebuild(false, false);
    }

    /**
     * The rebuild runs in steps: the number format is fixed up first, then an unplaced chain with
     * nothing to show is emptied, the value count is checked, and the items are rebuilt either
     * from the template or from the model's own values, with the totals appended last.
     */
    protected void rebuild(boolean fromFlags, boolean forceConstant) throws ModelException {
        built = false;
        // A format with id 0 is replaced by a clone of the model's default format registered in
        // the bounds' format table.
        if (getDefaultFormat().getId() == 0) {
            NumberFormat defaultFormat = getModel()
                    .getDefaultFormat();
            if (defaultFormat != null) {
                setFormat(getBounds().register((NumberFormat) defaultFormat
                        .clone(getBounds().getFormatTable())));
            }
        }
        // Without fromFlags, an unplaced chain that is empty or has no counted items is just
        // cleared. countVisibleRows passes true to skip this.
        if (!fromFlags && getHandler() == null && (getSize() == 0 || !hasCellsOrRoot())) {
            cells.clear();
            return;
        }
        int total = getModel().getValueCount();
        if (total > 32500) {
            throw new ModelException(ModelException.TOO_MANY_ITEMS);
        }
        Cell pCell = getModel();
        boolean forId = pCell.isGrouped();
        if (pCell.getGrouping() instanceof DerivedGrouping) {
            rebuildFromTemplate();
        } else {
            // A new model revision throws away every item, so the list is built again from the
            // values in model order.
            if (lastRevision != getModel().getRevision()) {
                cells.clear();
                lastRevision = getModel().getRevision();
            }
            boolean newRecord = cells.count() == 0;
            removeUnlinked();
            // zBuiltin marks value positions that already have an item. For example, with 5 values
            // and items for positions 1 and 3, items for 0, 2 and 4 are appended in that order.
            boolean[] zBuiltin = new boolean[total];
            int r;
            int count = cells.count();
            for (r = 0; r < count; r++) {
                PivotItem pCurrent = getCell(r);
                CellValue field = pCurrent.getField();
                // Items for missing values, and for calculated values of a grouped model, have
                // their list slot set to null; update still runs on them.
                if (field.isMissing() || (forId && field.isCalculated())) {
                    cells.set(r, null);
                } else {
                    zBuiltin[field.getPosition()] = true;
                    pCurrent.setVisibility(field.getDefaultVisibility());
                }
                pCurrent.update();
            }
            for (r = 0; r < total; r++) {
                if (!zBuiltin[r]) {
                    CellValue field = pCell.getValue(r);
                    PivotItem pCurrent = appendCell(field);
                    pCurrent.setVisibility(field.getDefaultVisibility());
                    pCurrent.setDetail(field.getDefaultDetail());
                    pCurrent.update();
                }
            }
            // The default order applies only to a list built from nothing for an ungrouped model,
            // so an existing user order is kept.
            if (newRecord && !getModel().isGrouped()) {
                cells.applyDefaultOrder();
            }
            trimCells();
            rebuildFromFlags();
        }
    }

    /**
     * Follows the order of the base cell's chain: for each of its rows before the totals, an item
     * is inserted at the same index unless a compatible one exists (on an empty list all are
     * inserted), using this model's matching value when there is one. countVisibleRows may rebuild
     * the template chain first.
     */
    protected void rebuildFromTemplate() throws ModelException {
        boolean newRecord = cells.count() == 0;
        removeUnlinked();
        Cell pCell = getModel();
        Cell baseCell = pCell.getGrouping().getBaseCell();
        FormulaChain template = getWorksheet()
                .getChain(baseCell);
        int r = 0;
        int total = template.countVisibleRows();
        while (r < total) {
            CellValue field = template.getCell(r).getField();
            PivotItem pCurrent = newRecord ? null : findCell(field, true);
            if (pCurrent == null) {
                CellValue match = pCell.findValue(field);
                insertCell(match != null ? match : field, r);
            }
            r++;
        }
        clearAll();
        total = pCell.getValueCount();
        // Then every value of this model is covered. An existing item gets its default visibility
        // again. A missing composite value goes next to the item for its first part, and any other
        // missing value goes before the totals.
        for (r = 0; r < total; r++) {
            CellValue field = pCell.getValue(r);
            PivotItem pCurrent = findCellFor(field);
            if (pCurrent == null) {
                if ((field instanceof CompositeValue)) {
                    pCurrent = insertCell(field, indexOfRef((ItemRef) findCell(((CompositeValue) field)
                            .getPart(0), true)));
                } else {
                    pCurrent = appendCell(field);
                }
            } else {
                pCurrent.setVisibility(field.getDefaultVisibility());
                field.update();
            }
            pCurrent.update();
        }
        trimCells();
        rebuildFromFlags();
    }

    /**
     * Returns the index of the first linked, shown item that matches the cell, or -1. boolVal
     * holds cell.isNumber() and numVal holds cell.isBoolean(), despite their names.
     */
    int findMatch(CellData cell) {
        CollationSource source = getWorksheet().getCollationSource();
        StringCollator helper = Collators.forSource(source);
        com.mirafen.collation.StringSink text = cell.toText(source);
        int r = 0;
        boolean boolVal = cell.isNumber();
        boolean intVal = cell.isInteger();
        boolean empty = cell.isEmpty();
        boolean numVal = cell.isBoolean();
        int total = cells.count();
        boolean dateVal = false;
        double dateNumberVal = cell.value;
        long dateIntVal = 0;
        boolean zAllocatedCell = false;

        try {
            // A text cell that parses as another kind is matched by the parsed flags and value.
            // The finally block then sets its type to 2, on every return path.
            if (cell.isText()) {
                if (cell.parse(source, text, null)) {
                    boolVal = cell.isNumber();
                    intVal = cell.isInteger();
                    numVal = cell.isBoolean();
                    dateNumberVal = cell.value;
                    zAllocatedCell = true;
                }
            }
            // A date key is computed only for numbers that CalendarDate.isValid accepts.
            if (boolVal && CalendarDate.isValid(dateNumberVal)) {
                dateIntVal = DateValue.toDateKey(source, dateNumberVal);
                dateVal = true;
            }
            while (r < total) {
                PivotItem pCurrent = cells.itemAt(r);
                if (pCurrent.isLinked() && !pCurrent.isHidden()) {
                    // An item with a custom name matches only by that name, compared with the
                    // worksheet's collator.
                    if (pCurrent.hasCustomName()) {
                        com.mirafen.collation.StringSink itemText = pCurrent.getName();
                        if (helper.compareStrings(itemText.chars(),
                                itemText.length(), text.chars(),
                                text.length(), true) == 0) {
                            return r;
                        }
                    } else {
                        CellValue pField = pCurrent.getField();
                        if ((pField instanceof RangeOverlap)) {
                            com.mirafen.collation.StringSink fieldText = pField
                                    .getText(source);
                            if (helper.compareStrings(fieldText.chars(),
                                    fieldText.length(), text.chars(),
                                    text.length(), true) == 0) {
                                return r;
                            }
                        } else if ((pField instanceof DateValue)) {
                            if (dateVal && dateIntVal == ((DateValue) pField).getDateKey()) {
                                return r;
                            }
                        } else if ((pField instanceof NumberValue)) {
                            if (boolVal && cell.value == pField.getNumber()) {
                                return r;
                            }
                        } else if ((pField instanceof IntegerValue)) {
                            if (intVal && cell.value == (Integer) pField.getValue()) {
                                return r;
                            }
                        } else if ((pField instanceof BooleanValue)) {
                            // For example, a boolean cell holding 0 matches a BooleanValue whose
                            // isTrue() is false.
                            if (numVal && cell.value != 0D == ((BooleanValue) pField).isTrue()) {
                                return r;
                            }
                        } else if (empty) {
                            return r;
                        }
                        // After a failed type check, a shared-format model still tries the
                        // grouping's lookup of the cell and compares the result with the item's
                        // field.
                        if (usesSharedFormat()) {
                            CellValue myField = getModel()
                                    .getGrouping().lookup(cell, source);
                            if (myField == null) {
                                // continue
                            } else if (myField.equals(pField)) {
                                return r;
                            }
                        }
                    }
                }
                r++;
            }
            return -1;
        } finally {
            if (zAllocatedCell) {
                cell.setType((short) 2);
            }
        }
    }

    /**
     * Don't use except when certain reference is inside content.
     *
     * @param cell item to remove
     */
    protected void removeCell(PivotItem cell) {
        // activeCount is not adjusted, so taking out a total item leaves the count as it was.
        cells.removeRange(cells.indexOf(cell), 1);
    }

    /**
     * Unlike nthVisible and offsetCell, a hidden item that is forced counts as visible here. The
     * result is a list index after index, or -1.
     */
    protected int nextVisible(int index) {
        int i = index + 1;
        while (i < getSize()) {
            PivotItem pCell = getCell(i);
            if ((!pCell.isHidden() || pCell.isForced()) && !pCell.isRemoved() && pCell.getField() != null) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * nth is zero-based over items that are not hidden, not removed and have a field; for example,
     * 0 gives the first such item.
     */
    protected PivotItem nthVisible(int nth) {
        int j = 0;
        for (int i = 0; i < cells.count(); i++) {
            PivotItem pCell = cells.itemAt(i);
            if ((pCell.isHidden())
                    || pCell.isRemoved() || pCell.getField() == null) {
                continue;
            }
            if (nth == j++) {
                return pCell;
            }
        }
        return null;
    }

    /**
     * Steps offset shown items away from the item's stored position, back for negative values. For
     * example, with A, B (hidden), C, D, offset 2 from A gives D. An offset of 0, or running off
     * either end, gives null.
     */
    protected PivotItem offsetCell(PivotItem snapshot, int offset) {
        int index = snapshot.getPosition();
        int r;
        if (offset < 0) {
            for (r = index; (--r) >= 0;) {
                PivotItem pCurrent = cells.itemAt(r);
                if ((pCurrent.isHidden())
                        || pCurrent.isRemoved() || pCurrent.getField() == null) {
                    continue;
                }
                offset++;
                if (offset == 0) {
                    return pCurrent;
                }
            }
        } else {
            for (r = index; ++r < cells.count();) {
                PivotItem pCurrent = cells.itemAt(r);
                if ((pCurrent.isHidden())
                        || pCurrent.isRemoved() || pCurrent.getField() == null) {
                    continue;
                }
                offset--;
                if (offset == 0) {
                    return pCurrent;
                }
            }
        }
        return null;
    }

    /**
     * Builds the whole snapshot at once, and only while broken. Otherwise any existing snapshot is
     * left as it is; prepareSort drops it in that case.
     */
    protected void enableSnapshot() {
        if (isBroken()) {
            reorderJob = new ReorderJob();
        }
    }

    protected void disableSnapshot() {
        reorderJob = null;
    }

    @Override
    protected final boolean isOpaque() {
        return suspended;
    }

    @Override
    protected final boolean isStrict() {
        return locked;
    }

    @Override
    protected final boolean isLazy() {
        return stale;
    }

    @Override
    protected final boolean isCacheable() {
        return pinned;
    }

    @Override
    protected final boolean isAsync() {
        return autoCalc;
    }

    @Override
    protected boolean usesSharedFormat() {
        return getModel().isSharedFormat();
    }

    /**
     * Falls back to the model's name when the chain has no range name of its own.
     */
    @Override
    public com.mirafen.collation.StringSink getRangeOrDefault() {
        com.mirafen.collation.StringSink custom = super.getRangeOrDefault();
        if (custom == null) {
            custom = context.getName();
        }
        return custom;
    }

    /**
     * The name the field is known by: its own name, else its cache field's.
     */
    @Override
    public com.mirafen.collation.StringSink getKey() {
        return getRangeOrDefault();
    }

    @Override
    protected int indexOfRef(ItemRef target) {
        return cells.indexOf(target);
    }

    /**
     * Handlers of kind 3 are accepted only when the chain has nothing counted to show. A
     * ModelException while checking counts as a refusal.
     */
    @Override
    protected boolean acceptsHandler(Handler owner) {
        boolean accepts = super.acceptsHandler(owner);
        if (accepts) {
            if ((owner.getKind() == 3)) {
                try {
                    accepts = !hasCellsOrRoot();
                } catch (ModelException ex) {
                    accepts = false;
                }
            }
        }
        return accepts;
    }

    @Override
    protected void clearCells() {
        super.clearCells();
        cells.resetOrder();
    }

    @Override
    protected void bindTo(Worksheet sheet) {
        currentFormat.update();
    }

    /**
     * Counts counted items among the rows before the totals. countVisibleRows may rebuild an
     * empty, unplaced chain first.
     */
    @Override
    protected int countFlagged() throws ModelException {
        int total = 0;
        int i = 0;
        int r = countVisibleRows();
        while (i < r) {
            PivotItem pCell = getCell(i);
            if (pCell.isCounted()) {
                total++;
            }
            i++;
        }
        return total;
    }

    /**
     * With items present, asks whether any is counted; with none, whether the model has data.
     */
    protected boolean hasCellsOrRoot() throws ModelException {
        if (getSize() > 0) {
            return countFlagged() > 0;
        } else {
            return context.hasData();
        }
    }

    @Override
    public ItemRef getRef(int column) {
        // Integer.MAX_VALUE selects the total ref rather than an item.
        return column != Integer.MAX_VALUE ? getCell(column) : getTotalRef();
    }

    /**
     * An unplaced, empty chain is built first; passing fromFlags true keeps rebuild from clearing
     * it again.
     */
    @Override
    protected int countVisibleRows() throws ModelException {
        if (getHandler() == null && getSize() == 0) {
            rebuild(true, false);
        }
        return getSize() - getActiveCount();
    }

    public int size() {
        return getSize();
    }

    /**
     * Checks every chain on the worksheet, not only this one. A CUSTOM chain needs at least one of
     * flags 0, 1, 3, 4, 5 or 6; flags 2 and 7 to 10 alone fail with NO_FLAGS.
     */
    public void validateBlocks() throws CellException {
        Worksheet pSheet = getWorksheet();
        if (pSheet.isRestricted()) {
            throw new ValidationException(ValidationException.RESTRICTED);
        }
        int i = 0;
        int sheetCount = pSheet.getChainCount();
        while (i < sheetCount) {
            FormulaChain pOther = pSheet.getChainAt(i);
            if (pOther.getChainType() == ChainSettings.Type.CUSTOM) {
                if (!pOther.isEnabledFlag(0) && !pOther.isEnabledFlag(1) && !pOther.isEnabledFlag(3) && !pOther.isEnabledFlag(4) && !pOther.isEnabledFlag(5) && !pOther.isEnabledFlag(6)) {
                    throw new ValidationException(ValidationException.NO_FLAGS);
                }
            }
            i++;
        }
    }

    public void validateEmpty() throws CellException {
        if (cells.count() > 0) {
            throw new ValidationException(ValidationException.NOT_EMPTY);
        }
    }
    private int counter;

    public void setCounter(int rows) {
        counter = rows;
    }

    public int getCounter() {
        return counter;
    }

    public void setDisplayName(String value) {
    }

    public void setCaption(String value) {
    }

    public void setAutoCalcOn(boolean value) {
        setAutoOption(value);
    }

    public void setWrapText(boolean value) {
    }

    public void setFitText(boolean value) {
    }

    public void setExportMode(boolean value) {
        this.exportMode = value;
    }

    public void setPrintArea(boolean value) {
    }

    /**
     * These public setters store into the protected flags under other names: locking into blank,
     * copy pending into locked, edit pending into stale, pinned rows into pinned, auto fit into
     * autoCalc, mirror into suspended, counter flag into merged, and shadow into shared.
     */
    public void setLocking(boolean value) {
        setBlank(value);
    }

    public void setProtection(boolean value) {
        setProtected(value);
    }

    public void setCopyPending(boolean value) {
        setLocked(value);
    }

    public void setEditPending(boolean value) {
        setStale(value);
    }

    public void setSelectable(boolean value) {
    }

    public void setPinnedRows(boolean value) {
        setPinned(value);
    }

    public void setPinnedCols(boolean value) {
    }

    public void setAutoFit(boolean value) {
        setAutoCalc(value);
    }

    public void setMirror(boolean value) {
        setSuspended(value);
    }

    public void setCounterFlag(boolean value) {
        setMerged(value);
    }

    public void setGridVisible(boolean value) {
    }

    public void setShadow(boolean value) {
        setShared(value);
    }

    public void setOutline(boolean value) {
    }

    public boolean isSelected() {
        return false;
    }

    public void setBorder(boolean value) {
    }

    public void setFill(boolean value) {
    }

    /**
     * Stores the count into maxDepth, the number of items the snapshot keeps.
     */
    public void setRowCount(int rows) {
        setMaxDepth(rows);
    }

    public void setHeader(boolean value) {
    }

    public void setFooter(boolean value) {
    }

    /**
     * Switches only between AUTOMATIC and NONE. CUSTOM is reached through setFlagAt.
     */
    public void setChainMode(boolean enabled) {
        setChainType(enabled ? ChainSettings.Type.AUTOMATIC
                : ChainSettings.Type.NONE);
    }

    public void setFlagZero(boolean value) {
        setFlagAt(0, value);
    }

    public boolean isFlagZero() {
        return isEnabledFlag(0);
    }

    public void setFlagOne(boolean value) {
        setFlagAt(1, value);
    }

    public boolean isFlagOne() {
        return isEnabledFlag(1);
    }

    public void setFlagTwo(boolean value) {
        setFlagAt(2, value);
    }

    public boolean isFlagTwo() {
        return isEnabledFlag(2);
    }

    public void setFlagThree(boolean value) {
        setFlagAt(3, value);
    }

    public boolean isFlagThree() {
        return isEnabledFlag(3);
    }

    public void setFlagFour(boolean value) {
        setFlagAt(4, value);
    }

    public boolean isFlagFour() {
        return isEnabledFlag(4);
    }

    public void setFlagFive(boolean value) {
        setFlagAt(5, value);
    }

    public boolean isFlagFive() {
        return isEnabledFlag(5);
    }

    public void setFlagSix(boolean value) {
        setFlagAt(6, value);
    }

    public boolean isFlagSix() {
        return isEnabledFlag(6);
    }

    public void setFlagSeven(boolean value) {
        setFlagAt(7, value);
    }

    public boolean isFlagSeven() {
        return isEnabledFlag(7);
    }

    public void setFlagEight(boolean value) {
        setFlagAt(8, value);
    }

    public boolean isFlagEight() {
        return isEnabledFlag(8);
    }

    public void setFlagNine(boolean value) {
        setFlagAt(9, value);
    }

    public boolean isFlagNine() {
        return isEnabledFlag(9);
    }

    public void setFlagTen(boolean value) {
        setFlagAt(10, value);
    }

    /**
     * A refused flag is dropped silently, leaving both the flag and the chain type unchanged.
     * Enabling switches to CUSTOM, but clearing the last flag does not leave it.
     */
    private void setFlagAt(int i, boolean value) {
        try {
            setFlag(i, value);
            if (value) {
                setChainType(ChainSettings.Type.CUSTOM);
            }
        } catch (FlagException ex) {
        }
    }

    public boolean isFlagTen() {
        return isEnabledFlag(10);
    }

    public void setFlagEleven(boolean value) {
    }

    public void setFlagTwelve(boolean value) {
    }

    public void setLabel(String value) {
    }

    public void setNote(String value) {
    }
    private int addedCount;

    /**
     * Linked items are counted in addedCount. An unlinked item resets activeCount to the rows not
     * accounted for by those linked items. For example, with activeCount 0 and three linked items
     * added, a fourth unlinked item makes 4 rows and activeCount 4 - 3 = 1.
     */
    public PivotItem addCellAt(int index, int cellIndex) throws ModelException {
        PivotItem pCell = newCell(index, cellIndex, null);
        if (pCell.isLinked()) {
            addedCount++;
        } else {
            setActiveCount(countVisibleRows() - addedCount);
        }
        return pCell;
    }

    public void setSlot(int index) {
    }

    /**
     * 1, 2 or 4 for whichever of the worksheet's three handlers holds the chain, in that order of
     * checking; 8 when standalone; and 0 when none of these applies.
     */
    public int getFlagsMask() {
        Handler handler = getHandler();
        if (handler == getWorksheet().getFirstHandler()) {
            return 1;
        }
        if (handler == getWorksheet().getSecondHandler()) {
            return 2;
        }
        if (handler == getWorksheet().getThirdHandler()) {
            return 4;
        }
        if (isStandalone()) {
            return 8;
        }
        return 0;
    }

    public String getName() {
        com.mirafen.collation.StringSink name = getRangeOrDefault();
        return name != null ? name.toString() : null;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    public String getTitle() {
        return null;
    }

    public boolean isExport() {
        return exportMode;
    }

    public boolean isBlocked() {
        return false;
    }

    public int getIndex() {
        return super.getIndex();
    }

    public boolean isBlankFlag() {
        return isBlank();
    }

    public boolean isProtectedFlag() {
        return isProtected();
    }

    public boolean isStrictFlag() {
        return isStrict();
    }

    public boolean isLazyFlag() {
        return isLazy();
    }

    public boolean isDetached() {
        return false;
    }

    public boolean isCacheFlag() {
        return isCacheable();
    }

    public boolean isEnabledAlways() {
        return true;
    }

    public boolean isAsyncFlag() {
        return isAsync();
    }

    public boolean isOpaqueFlag() {
        return isOpaque();
    }

    /**
     * isSharedFlag2 reads merged and isMergedFlag reads shared, matching setCounterFlag and
     * setShadow.
     */
    public boolean isSharedFlag2() {
        return isMerged();
    }

    public boolean isHiddenFlag() {
        return false;
    }

    public boolean isMergedFlag() {
        return isShared();
    }

    public boolean isCopyFlag() {
        return false;
    }

    public boolean isDefaultFlag() {
        return true;
    }

    public int getMaxDepthValue() {
        return getMaxDepth();
    }

    /**
     * Inverse of setState. setState(0) clears recalcOnEdit as well, although state 0 does not
     * depend on it.
     */
    public int getEditState() {
        return isCopying() ? (isRecalcOnEdit() ? 1
                : 2)
                : 0;
    }

    public void setState(int value) {
        setCopying(value != 0);
        setRecalcOnEdit(value == 1);
    }

    public boolean isLocal() {
        return false;
    }

    public boolean isRemote() {
        return false;
    }

    /**
     * Recomputes from the linked on-edit data item on every call, replacing any value stored by
     * setLevel.
     */
    public int getRowCacheIndex() {
        return cachedRowIndex(true);
    }

    public void setLevel(int level) {
        setRowIndex(level);
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public String getCaption() {
        return getName();
    }

    public String getDescription() {
        return null;
    }

    /**
     * True for AUTOMATIC and CUSTOM, false only for NONE.
     */
    public boolean isNotCurrentMode() {
        return getChainType() != ChainSettings.Type.NONE;
    }

    // ---------------------------------------------------------------------------------------------
    // Members the sheet, its axes, the data area, the items and the record readers reach
    // ---------------------------------------------------------------------------------------------

    private boolean showAllItems;
    private boolean serverBased;
    private boolean autoSort;
    private boolean sortAscending = true;
    private boolean autoShow;
    private boolean calculatedField;
    private boolean insertBlankRow;
    private boolean insertPageBreak;
    private boolean outlineForm = true;
    private boolean onDataAxis;
    private boolean hiddenItems;
    private boolean hiddenDetail;
    private short subtotalCount;
    private String subtotalName;
    /**
     * 0x7FFD is the same value that getPendingIndexRaw (as 32765) uses for no single item.
     */
    private short pageItem = 0x7FFD;
    private com.mirafen.biff.CellEditor cellEditor;
    private PivotLayout layout;
    /**
     * -1 until setIndex runs; getOrder then falls back to the model's own index.
     */
    private int fieldIndex = -1;

    /**
     * The cache field the field shows.
     */
    public Cell getCell() {
        return context;
    }

    public Cell getCacheField() {
        return context;
    }

    /**
     * The field itself, as conditions on its items name it.
     */
    public PivotField getOwnerField() {
        return this;
    }

    /**
     * True for a calculated field: its cache field is a formula over other fields.
     */
    public boolean isSpecial() {
        return context instanceof FormulaCell;
    }

    /**
     * True for a field made by grouping the items of another field.
     */
    public boolean isArray() {
        return context.getGrouping() instanceof DerivedGrouping;
    }

    /**
     * True when the field's items are filtered: some are hidden or a condition applies.
     */
    public boolean hasFilter() {
        return hiddenItems || isFiltered();
    }

    public boolean isConditional() {
        return hasFilter();
    }

    /**
     * True when the cache field went away.
     */
    public boolean isOrphan() {
        return context.isDeleted();
    }

    public boolean isGrouped() {
        return context.isGrouped();
    }

    public CollationSource getCollationSource() {
        return getWorksheet().getCollationSource();
    }

    /**
     * The index of the field in the pivot sheet's list of fields.
     */
    public void setIndex(int index) {
        fieldIndex = index;
    }

    @Override
    public int getOrder() {
        return fieldIndex >= 0 ? fieldIndex : context.getIndex();
    }

    public void setName(com.mirafen.collation.StringSink name) {
        setLabel(name);
    }

    /**
     * The name is copied into a new sink before it is stored, and every area of the worksheet is
     * marked dirty so labels are redrawn.
     */
    public void rename(com.mirafen.collation.StringSink name) {
        setLabel(name != null ? new com.mirafen.collation.StringSink(name) : null);
        getWorksheet().markAllDirty();
    }

    public void rename(TextBuffer text) {
        rename(new com.mirafen.collation.StringSink(text.toString()));
    }

    /**
     * The caption of a total item (id of its total) or of a group item (index of the group).
     */
    public com.mirafen.collation.StringSink getCaption(int id, boolean total) {
        // A total with a negative id uses a fixed text. Otherwise a subtotal name set from the
        // file wins, else the field name is put into a pattern, or used alone when the pattern is
        // empty. A group item's caption uses id + 1, so id 0 gives 1.
        com.mirafen.collation.CollationSource source = getCollationSource();
        com.mirafen.resources.pivot.text.PageCache texts = com.mirafen.resources.pivot.text.PageCache.obtain(source);
        if (total) {
            if (id < 0) {
                return new com.mirafen.collation.StringSink(texts.getText(0x40000004));
            }
            if (subtotalName != null) {
                return new com.mirafen.collation.StringSink(subtotalName);
            }
            String pattern = texts.getText(0x40000008);
            String name = getRangeOrDefault() != null ? getRangeOrDefault().toString() : "";
            return new com.mirafen.collation.StringSink(pattern != null && !pattern.isEmpty()
                    ? com.mirafen.collation.LabelFormatter.format(pattern, name) : name);
        }
        String pattern = texts.getText(0x40000000);
        String number = Integer.toString(id + 1);
        return new com.mirafen.collation.StringSink(pattern != null && !pattern.isEmpty()
                ? com.mirafen.collation.LabelFormatter.format(pattern, number) : number);
    }

    // Items

    /**
     * The item for the value at the index of the cache field, or null.
     */
    public PivotItem getItemByIndex(int cacheIndex) {
        // Compares the model value index (getIndex), not the value position, by a linear scan;
        // items without a field are skipped.
        for (int i = 0; i < getSize(); i++) {
            PivotItem item = cells.itemAt(i);
            if (item != null && item.getField() != null && item.getField().getIndex() == cacheIndex) {
                return item;
            }
        }
        return null;
    }

    public PivotItem findItemByIndex(int cacheIndex) {
        return getItemByIndex(cacheIndex);
    }

    public PivotItem findItem(int cacheIndex) {
        return getItemByIndex(cacheIndex);
    }

    /**
     * The position of the item shown with the text, or -1.
     */
    public int findItem(TextBuffer text) {
        return cells.find(new com.mirafen.collation.StringSink(text.toString()));
    }

    public int indexOfItem(PivotItem item) {
        return cells.indexOf(item);
    }

    public int indexOf(PivotElement item) {
        return cells.indexOf(item);
    }

    /**
     * The position of the item that stands for the value (compared as the cache field compares its
     * values, without case), or -1; the total items, which stand for no value, are passed over.
     */
    public int indexOfValue(CellValue value) {
        for (int i = 0; i < getSize(); i++) {
            CellValue field = cells.itemAt(i).getField();
            if (field != null && (field == value || field.compareValue(getCollationSource(), value, true, true) == 0)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The nth shown item, or null.
     */
    public PivotItem getVisibleItem(int nth) {
        return nthVisible(nth);
    }

    /**
     * The item standing for the field where it has no item of its own.
     */
    public PivotItem getDefaultItem() {
        return (PivotItem) getAllItem();
    }

    /**
     * The item the levels below a subtotal show.
     */
    public PivotItem getSubtotalItem() {
        return (PivotItem) getAllItem();
    }

    public PivotItem offsetItem(PivotItem item, int offset) {
        return offsetCell(item, offset);
    }

    /**
     * Adds an item of the type (0 a value, 1 to 12 a subtotal, 13 the grand total, 14 a blank)
     * for the value at the index of the cache field (-1 for none).
     */
    public PivotItem addItem(short type, int cacheIndex, com.mirafen.collation.StringSink name) {
        // Non-value types are counted as totals in activeCount, which treats the last activeCount
        // items as totals. Since newCell appends, this relies on totals being added after the
        // value items.
        PivotItem item = newCell(type, type == 0 ? cacheIndex : -1, name);
        if (type != 0) {
            setActiveCount(getActiveCount() + 1);
        }
        return item;
    }

    /**
     * Takes the item out of the field.
     */
    public void dropItem(PivotItem item) {
        removeCell(item);
    }

    public void moveItem(int newIndex, int oldIndex) {
        moveCell(newIndex, oldIndex);
    }

    /**
     * True when the items keep an order of their own: they are sorted automatically.
     */
    public boolean isOrderLocked() {
        return autoSort;
    }

    /**
     * Told when an item was hidden or shown.
     */
    public void notifyHidden(boolean hidden) {
        // hiddenItems is only ever set here, never cleared, but the worksheet is marked dirty on
        // every call.
        if (hidden) {
            hiddenItems = true;
        }
        getWorksheet().markAllDirty();
    }

    public void notifyCollapsed(boolean collapsed) {
        if (collapsed) {
            hiddenDetail = true;
        }
        getWorksheet().markAllDirty();
    }

    public boolean hasHiddenItems() {
        return hiddenItems;
    }

    public void setHasHiddenItems(boolean b) {
        hiddenItems = b;
    }

    public boolean hasHiddenDetail() {
        return hiddenDetail;
    }

    public void setHasHiddenDetail(boolean b) {
        hiddenDetail = b;
    }

    // Updates

    /**
     * Makes the items current before the layout: they are built again when the cache changed.
     */
    public void prepare() {
        try {
            // Builds the items when there are none, or when the model reports a change or dirt.
            if (getSize() == 0 || needsRecalc()) {
                recalc();
            }
        }
        catch (ModelException e) {
            // The field keeps the items it had.
        }
    }

    /**
     * True when the cache field changed since the items were built.
     */
    public boolean needsRefresh() {
        return lastRevision != context.getRevision();
    }

    /**
     * The items as a cache of the field's values.
     */
    public FormulaChain getItemCache() {
        return this;
    }

    /**
     * Builds the items from the cache field again.
     */
    public void rebuild() {
        try {
            rebuild(false, false);
        }
        catch (ModelException e) {
            // The field keeps the items it had.
        }
    }

    /**
     * The model is refreshed first, so rebuild sees its new revision and values.
     */
    public void refresh() {
        context.refresh();
        rebuild();
    }

    /**
     * Forgets the items, so they are built again.
     */
    public void invalidate() {
        // -1 makes rebuild clear the list unless the model's revision is itself -1.
        lastRevision = -1;
    }

    /**
     * Takes the field into the sheet again after a copy or a load.
     */
    public void reconnect(Worksheet sheet) {
        bindTo(sheet);
        if (context.isDeleted()) {
            invalidate();
        }
    }

    /**
     * Lets go of the field's links and its place.
     */
    public void unlink() {
        // Links are released before the chain leaves its handler, and the handler reference is
        // cleared last.
        releaseLinks();
        CellHandler h = getHandler();
        if (h != null) {
            h.detachNode(this);
        }
        setHandler(null);
    }

    // Sorting

    public boolean isSortEnabled() {
        return autoSort;
    }

    /**
     * True when the items are sorted by the values of a data field rather than by their own.
     */
    public boolean isManualSort() {
        // copying is set by setCachedRow only when autoSort is on and a data item is linked.
        return autoSort && isCopying();
    }

    public boolean isDescending() {
        return !sortAscending;
    }

    /**
     * True when the items keep the order of the cache field's values.
     */
    public boolean isSortByIndex() {
        return !autoSort;
    }

    /**
     * The direction the automatic show ranks the items in: 1 from the largest (the top items), 0
     * from the smallest.
     */
    public int getSort() {
        return isShared() ? 1 : 0;
    }

    /**
     * The number of items an automatic show keeps.
     */
    public int getHeight() {
        return getMaxDepth();
    }

    /**
     * The data field the shown items are measured by, or else the one the items are sorted by.
     */
    public PivotValue getFormula() {
        DataItem item = getOnEditDone();
        // Prefers the data item measured for showing, falling back to the one for sorting;
        // getTargetLink prefers the other way round.
        return item != null ? item : getOnRecalcDone();
    }

    /**
     * The data field the field's items are measured by for sorting and showing.
     */
    public DataItem getSourceLink() {
        DataItem item = getOnEditDone();
        return item != null ? item : getOnRecalcDone();
    }

    public DataItem getTargetLink() {
        DataItem item = getOnRecalcDone();
        return item != null ? item : getOnEditDone();
    }

    /**
     * True when the value pass orders upward, so that empty values go last.
     */
    public boolean getAggregation() {
        return isRecalcOnEdit();
    }

    /**
     * Sorts the items by the field's order, or by the values of the data field they are sorted by.
     */
    public void sortItems() {
        // With autoSort off the list keeps its order. With copying on, the items are sorted by
        // value; otherwise by the field's own order, direction from sortAscending.
        if (autoSort && isCopying()) {
            sortByValue();
        } else if (autoSort) {
            cells.sort(!sortAscending);
        }
    }

    /**
     * Works out the items an automatic show keeps (the snapshot); without one, every item is shown.
     */
    public void prepareSort() {
        // Without a snapshot, every item's sorted mark is cleared so that none is left out.
        if (isBroken()) {
            enableSnapshot();
        } else {
            disableSnapshot();
            for (int i = 0; i < getSize(); i++) {
                getCell(i).setSorted(false);
            }
        }
    }

    /**
     * Sorts the items by the values of the data field they are sorted by; the items of a field not
     * sorted by value keep their order.
     */
    public void sortByValue() {
        if (!autoSort || !isCopying()) {
            return;
        }
        // The pass sorts by the on-recalc handler in the direction recalcOnEdit gives, which is
        // switched to the sort's for the pass.
        boolean oldRecalcEdit = recalcOnEdit;
        // For example, sortAscending true gives recalcOnEdit true, so the pass calls sort(false),
        // the same call sortItems makes for an ascending sort.
        recalcOnEdit = sortAscending;
        try {
            getCalcPass().computeValues();
        }
        catch (ModelException e) {
            // The items keep their order.
        }
        finally {
            recalcOnEdit = oldRecalcEdit;
        }
    }

    /**
     * The workbook's custom list the items' names all come from, or null.
     */
    public com.mirafen.collation.NameSequence getCustomList() {
        // Returns the first list that contains the label of every linked item. Items that are null
        // or unlinked are not checked, so a field with none linked takes the first list.
        com.mirafen.biff.NameList lists = getWorksheet().getBook().getNameList();
        if (lists == null || getSize() == 0) {
            return null;
        }
        for (int l = 0; l < lists.size(); l++) {
            com.mirafen.collation.NameSequence list = (com.mirafen.collation.NameSequence) lists.elementAt(l);
            boolean all = true;
            for (int i = 0; i < getSize() && all; i++) {
                PivotItem item = getCell(i);
                if (item != null && item.isLinked()) {
                    all = rankIn(list, item.getDisplayLabel()) >= 0;
                }
            }
            if (all) {
                return list;
            }
        }
        return null;
    }

    /**
     * Position of the first entry matching the text, or -1; a null text never matches.
     */
    private static int rankIn(com.mirafen.collation.NameSequence list, com.mirafen.collation.StringSink text) {
        for (int i = 0; i < list.count(); i++) {
            if (text != null && list.matches(text, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The order of the cache field's values in the custom list.
     */
    public CustomOrder getCustomOrder() {
        return new CustomOrder(getCustomList());
    }

    /**
     * Ranks the values of the cache field by the position of their text in a custom list.
     */
    public class CustomOrder {
        private final com.mirafen.collation.NameSequence list;

        CustomOrder(com.mirafen.collation.NameSequence list) {
            this.list = list;
        }

        /**
         * Values outside the cache field's range, values not in the list, and every value when
         * there is no list all rank as Double.MAX_VALUE, after every listed value.
         */
        public double rankOf(int cacheIndex) {
            if (list == null || cacheIndex < 0 || cacheIndex >= context.getValueCount()) {
                return Double.MAX_VALUE;
            }
            int r = rankIn(list, context.getValue(cacheIndex).toText(getCollationSource()));
            return r >= 0 ? r : Double.MAX_VALUE;
        }
    }

    // Totals

    public ChainSettings.Type getSubtotalMode() {
        return getChainType();
    }

    public void setSubtotalKind(ChainSettings.Type type) {
        setChainType(type);
    }

    public boolean hasSubtotal(int function) {
        return isEnabledFlag(function);
    }

    public boolean hasCustomSubtotals() {
        return getChainType() == ChainSettings.Type.CUSTOM;
    }

    /**
     * True when the field has totals of its own: custom subtotals, which the innermost field of an
     * axis shows as block totals of its items.
     */
    public boolean hasOwnTotals() {
        return hasCustomSubtotals();
    }

    public void setSubtotalCount(short count) {
        subtotalCount = count;
    }

    public void setSubtotalName(String name) {
        subtotalName = name;
    }

    // Layout

    public boolean insertsBlankLine() {
        return insertBlankRow;
    }

    public void setInsertBlankRow(boolean b) {
        insertBlankRow = b;
    }

    public void setInsertPageBreak(boolean b) {
        insertPageBreak = b;
    }

    public boolean isOutline() {
        return outlineForm;
    }

    public void setOutlineForm(boolean b) {
        outlineForm = b;
    }

    @Override
    public boolean showsAllItems() {
        return showAllItems;
    }

    public void setShowAllItems(boolean b) {
        showAllItems = b;
    }

    public void setServerBased(boolean b) {
        serverBased = b;
    }

    public void setAutoSort(boolean b) {
        autoSort = b;
    }

    public void setSortAscending(boolean b) {
        sortAscending = b;
    }

    public void setAutoShow(boolean b) {
        autoShow = b;
    }

    public void setShowTopItems(boolean b) {
        setShared(b);
    }

    public void setCalculatedField(boolean b) {
        calculatedField = b;
    }

    public void setAutoShowCount(int count) {
        setMaxDepth(count);
    }

    /**
     * The position of the data field the shown items are measured by (-1 none); the data field
     * itself is linked once the data fields are read.
     */
    public void setAutoShowField(int index) {
        // Stored as the cached column index until cachedColIndex(true) replaces it with the linked
        // data item's position.
        setColIndex(index);
    }

    public void setAutoSortField(int index) {
        setRowIndex(index);
    }

    /**
     * Links the data field the items are sorted by: the value pass sorts by the on-recalc handler.
     */
    public void setCachedRow(DataItem item) {
        // copying is computed from autoSort at this call, so setAutoSort needs to run before it.
        setOnRecalcDone(item);
        setCopying(autoSort && item != null);
    }

    /**
     * Links the data field the shown items are measured by: the snapshot and the axes' value pass
     * keep the items by the on-edit handler while the field is broken.
     */
    public void setCachedColumn(DataItem item) {
        // broken is computed from autoShow at this call, so setAutoShow needs to run before it.
        setOnEditDone(item);
        setBroken(autoShow && item != null);
    }

    public void setNumberFormat(int id) {
        // An id without a format in the bounds leaves the current format in place.
        NumberFormat format = getBounds().getFormat(id);
        if (format != null) {
            setFormat(format);
        }
    }

    /**
     * Puts the field on the area (null for none) as the file names it; its place on the area is
     * set by the area's field list.
     */
    public void setAxis(SelectionBase axis) {
        setHandler(axis);
    }

    public void setOnDataAxis(boolean b) {
        onDataAxis = b;
    }

    /**
     * The item a page field shows (0x7FFD all of them).
     */
    public void setPageItem(short index) {
        pageItem = index;
    }

    public short getPageItem() {
        return pageItem;
    }

    /**
     * The drop-down of a page field's cell.
     */
    public void setCellEditor(com.mirafen.biff.CellEditor editor) {
        cellEditor = editor;
    }

    public com.mirafen.biff.CellEditor getCellEditor() {
        return cellEditor;
    }

    public void setLayout(PivotLayout table) {
        layout = table;
    }

    public PivotLayout getLayout() {
        return layout;
    }

    /**
     * Forgets the field's items (with items) and its totals (with flags), so they are built
     * again from the cache.
     */
    public void reset(boolean items, boolean flags) {
        // Clearing items also forces the next rebuild to start afresh. Clearing flags drops all 11
        // subtotal flags and the total count, but leaves the chain type unchanged.
        if (items) {
            cells.clear();
            invalidate();
        }
        if (flags) {
            for (int i = 0; i < 11; i++) {
                enabledFlags[i] = false;
            }
            activeCount = 0;
        }
    }

    /**
     * True when the field takes part in a recalculation: it is placed or feeds a data field.
     */
    public boolean isRelevant() {
        return getHandler() != null || isFlagged();
    }

    /**
     * The option bits of the field as the file records them.
     */
    public int getFlagBits() {
        return getFlagsMask();
    }

    /**
     * True when the field stops a span of merged labels: its items are not merged across.
     */
    public boolean isSpanStop() {
        return !isMerged();
    }
}
