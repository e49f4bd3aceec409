package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;

/**
 * A sheet's cells, row and column runs, styles, sort state and pending block or range edits, along
 * with record and listener indexes queried by area.
 */
public class Region extends com.mirafen.collation.CellArray {
    private BlockOperation blockEdit;
    private RangeOperation rangeEdit;

    public com.mirafen.collation.Extension extension;

    CellStyle2[] boxF;
    CellStyle2[] boxG;
    CellStyle2[] boxH;

    // sort state
    CellRange activeRange;
    /**
     * When sortByRows is true, compareCells takes row numbers and the keys pick columns; otherwise
     * the roles swap.
     */
    boolean sortByRows;
    int[] sortKeys;
    int[] sortBuffer;
    int sortKeyCount;
    short[] sortTypes;
    int sortFirst;
    int sortLast;

    public final Workbook workbook;

    int lastRow;
    int lastCol;
    EditorCellState evalState;

    int activeRow;
    int activeCol;

    int sheetIndex;
    public boolean locked;
    boolean calculating;
    int protectionFlags;
    boolean updating;
    short defaultAlign;
    private int cursorState;
    short calcMode;
    public short alignment;
    String comment;

    TextCellList rowHeights;
    TextCellList colLabels;

    String sheetName;
    String sheetName2;

    public RunList rowRuns;
    public RunList colRuns;
    public CellRow.CellRowList rows;

    int flags;

    public final ConditionalFormat.RuleSetList conditionalFormats;

    private com.mirafen.collation.Store primaryStore;
    private com.mirafen.collation.Store secondaryStore;
    private com.mirafen.collation.ObjectList attachedObjects;
    private com.mirafen.collation.ObjectList drawingObjects;
    private com.mirafen.collation.ObjectList chartObjects;

    HeaderFooter headerFooter;

    private com.mirafen.collation.Store localStore;

    private boolean calcPending;

    private final SheetList sheets;

    CellStyle2 boxA;
    CellStyle2 boxB;
    CellStyle2 boxC;
    CellStyle matrix;

    public final com.mirafen.collation.ObjectList sharedObjects;

    public final RegionIndex recordIndex;

    public final RegionIndex listenerIndex;

    public final DataValidation.ValidationArray validations;

    public GRObject activeObject;

    private class RecalcTask extends CellRecord.ChangeSet {
        @Override
        protected void finishAll() {
            // The count is read before super.finishAll, so the merge depends on the changes
            // pending when finishing started.
            boolean needCF = pendingCount() > 0;

            super.finishAll();

            if (needCF) {
                Region.this.conditionalFormats.mergeDuplicates();
            }
        }
    }

    public static class ClearHandler {
        /**
         * A record that does not overlap the change's area drops the change. Always returns true,
         * whatever the outcome.
         */
        protected boolean handleChange(CellRecord record, CellRecord.Change change)
                throws com.mirafen.collation.EditException {
            if (!record.overlapsRange(change.getTop(), change.getLeft(), change.getBottom(), change.getRight())) {
                record.removeChange(change);
            }
            return true;
        }
    }

    public class BranchCopier extends com.mirafen.collation.Branch {
        public final Region getOwner() {
            return Region.this;
        }

        @Override
        public com.mirafen.collation.Replica duplicate(com.mirafen.collation.Cloner cloner) {
            // The copy gets a new Region from newInstance and a copier bound to that region.
            return ((Region) getOwner().newInstance(cloner)).new BranchCopier(this, cloner);
        }

        @Override
        public void copy(com.mirafen.collation.Copyable source, com.mirafen.collation.Cloner cloner) {
            CopyContext context = (CopyContext) cloner;
            BranchCopier command = (BranchCopier) source;

            // A fresh context pairs the two owning regions; a finished state on the outer cloner
            // carries over to it.
            CopyContext clonerPlus = new CopyContext(getOwner(), command.getOwner());
            if (context.isFinished()) {
                clonerPlus.markFinished();
            }

            getOwner().copy(((BranchCopier) source).getOwner(), clonerPlus);
        }

        @Override
        public int compare(com.mirafen.collation.Copyable command) {
            // Only the same instance compares equal; every other copier counts as different.
            return command != this ? 1 : 0;
        }

        BranchCopier() {
        }

        protected BranchCopier(BranchCopier template, com.mirafen.collation.Cloner cloner) {
            super(template, cloner);
        }
    }

    /**
     * Checks locked and array-formula cells in a block and notifies records and listeners
     * of the change, as selected by the bits of {@code changeNumber}.
     */
    public void setFormat(int topRow, int leftColumn, int bottomRow, int rightColumn, short changeNumber)
            throws CellException, com.mirafen.collation.EditException {
        // Bit 1 asks for the lock check unless sheet flag 0x10000000 is set. Bit 2 asks for the
        // array-formula check, but only while workbook protection is enabled.
        boolean changeLocks = (changeNumber & 1) != 0 && !isFlagSet(0x10000000);
        boolean changeProtection = (changeNumber & 2) != 0 && workbook.isProtectionEnabled();
        boolean useOpt = (changeNumber & 0x4000) != 0;
        if (changeLocks | changeProtection) {
            // When a lock check is requested and flag 0x20000000 is clear, this fails before any
            // cell is examined, even if every cell in the block is unlocked.
            if (changeLocks && !isFlagSet(0x20000000)) {
                throw new CellException((short) 29, "Locked cells cannot be modified.");
            }

            // checkRight is the rightmost column whose column style may still need checking;
            // columns right of it were already shown to be unlocked for an earlier row, so later
            // rows skip them.
            int checkRight = rightColumn;
            int R = topRow;
            int endRow = bottomRow;
            if (endRow > getMaxRow()) {
                endRow = getMaxRow();
            }
            for (; R <= endRow; R++) {
                int C = leftColumn;
                int endColumn = rightColumn;
                CellRow currRow = rows.getRow(R);

                if (currRow != null) {
                    // Cells past lastIndex are not stored. C ends at lastIndex + 1, and the
                    // remaining columns are checked after this loop.
                    if (endColumn > currRow.lastIndex()) {
                        endColumn = currRow.lastIndex();
                    }

                    for (; C <= endColumn; C++) {
                        Cell cell = currRow.cells[C];
                        if (changeLocks) {
                            CellStyle2 style;
                            if (cell == null) {
                                // row style first, then column style
                                style = rowRun(R).getStyle();
                                if (!style.isDefined()) {
                                    style = columnRun(C).getStyle();
                                }
                            } else {
                                style = cell.getStyle();
                            }

                            if (style.isLocked()) {
                                throw new CellException((short) 29, "Locked cells cannot be modified.");
                            }
                        }
                        if (cell != null && changeProtection && cell.isArrayFormula()) {
                            RangeReference cellRange = cell.getArrayRange();

                            // an array formula may only be changed as a whole
                            if (cellRange.getFirstRow() < topRow
                                    || cellRange.getLastRow() > bottomRow
                                    || cellRange.getFirstColumn() < leftColumn
                                    || cellRange.getLastColumn() > rightColumn) {
                                throw new com.mirafen.collation.EditException(
                                        com.mirafen.collation.EditException.ARRAY_PART_CHANGE);
                            }
                        }
                    }
                }

                // columns beyond the stored cells of this row
                if (changeLocks && C <= rightColumn) {
                    CellStyle2 rowStyle = rowRun(R).getStyle();

                    // A defined row style covers every remaining column of the row, so its lock
                    // alone decides and column styles are not consulted.
                    if (rowStyle.isDefined()) {
                        if (rowStyle.isLocked()) {
                            throw new CellException((short) 29, "Locked cells cannot be modified.");
                        }
                    } else if (C <= checkRight) {
                        int savedRight = checkRight;
                        // The columns from C to savedRight are checked once here, so later rows
                        // only check columns left of C. With checkRight 10 and C 4, columns 4 to
                        // 10 are checked now and checkRight becomes 3.
                        checkRight = C - 1;

                        do {
                            CellRun colRun = columnRun(C);
                            if (colRun.getStyle().isLocked()) {
                                throw new CellException((short) 29, "Locked cells cannot be modified.");
                            }
                            // Jump past the whole column run; one style lookup covers all of its
                            // columns.
                            C = colRun.getEnd() + 1;
                        } while (C <= savedRight);
                    }
                }
            }

            // rows beyond the stored rows
            if (changeLocks) {
                CellRun run;
                // R carries on from where the stored-row loop stopped, past getMaxRow; each step
                // skips a whole row run.
                for (; R <= bottomRow; R = run.getEnd() + 1) {
                    run = rowRun(R);

                    if (run.getStyle().isDefined()) {
                        if (run.getStyle().isLocked()) {
                            throw new CellException((short) 29, "Locked cells cannot be modified.");
                        }
                    } else if (leftColumn <= checkRight) {
                        CellRun colRun;
                        for (int C = leftColumn; C <= checkRight; C = colRun.getEnd() + 1) {
                            colRun = columnRun(C);
                            if (colRun.getStyle().isLocked()) {
                                throw new CellException((short) 29, "Locked cells cannot be modified.");
                            }
                        }
                        checkRight = leftColumn;
                    }
                }
            }
        }

        if ((changeNumber & 4) != 0) {
            CellRecord.Change change = CellRecord.Change.createClear(this, topRow, leftColumn, bottomRow, rightColumn);
            com.mirafen.textlayout.ItemIndex.Cursor it = recordIndex.query(null, topRow, leftColumn, bottomRow,
                    rightColumn);
            while (it.hasNext()) {
                CellRecord cell = (CellRecord) it.next();

                // Same rule as ClearHandler.handleChange: records returned by the area query that
                // do not really overlap the block lose the change.
                if (!cell.overlapsRange(topRow, leftColumn, bottomRow, rightColumn)) {
                    cell.removeChange(change);
                }
            }
            it.close();
        }

        if ((changeNumber & 0x38) != 0) {
            // Every listener in the block gets the requested notices in the order changed,
            // refresh, redraw. Only the changed notice carries useOpt, which is bit 0x4000.
            boolean recalc = (changeNumber & 0x08) != 0;
            boolean scan = (changeNumber & 0x10) != 0;
            boolean draw = (changeNumber & 0x20) != 0;
            com.mirafen.textlayout.ItemIndex.Cursor iter = listenerIndex.query(null, topRow, leftColumn, bottomRow,
                    rightColumn);
            while (iter.hasNext()) {
                SheetListener2 listener = (SheetListener2) iter.next();

                if (recalc) {
                    listener.notifyChanged(topRow, leftColumn, bottomRow, rightColumn, useOpt);
                }
                if (scan) {
                    listener.notifyRefresh(topRow, leftColumn, bottomRow, rightColumn);
                }
                if (draw) {
                    listener.notifyRedraw(topRow, leftColumn, bottomRow, rightColumn);
                }
            }
            iter.close();
        }
    }

    /**
     * Throws NOT_PERMITTED unless every bit of format is set in the sheet flags.
     */
    public void requireFlag(int format) throws com.mirafen.collation.AccessException {
        if (!isFlagSet(format)) {
            throw new com.mirafen.collation.AccessException(com.mirafen.collation.AccessException.NOT_PERMITTED);
        }
    }

    /**
     * Builds the block operation and executes it at once, with notNull true and partial and
     * deferred false.
     */
    public void applyBlock(final int topRow, final int leftColumn,
            final int bottomRow, final int rightColumn, final boolean useHeight,
            final short format, short value, final boolean useBackground)
            throws com.mirafen.collation.AccessException, com.mirafen.collation.EditException, CellException {
        runBlock(topRow, leftColumn, bottomRow, rightColumn, useHeight, format, value,
                useBackground, true, false, false);
    }

    /**
     * Leaves the operation pending in blockEdit until finishBlock executes it or endBlock discards
     * it.
     */
    public void beginBlock(final int topRow, final int leftColumn,
            final int bottomRow, final int rightColumn, final boolean useHeight,
            final short format, short value, final boolean useBackground)
            throws CellException, com.mirafen.collation.EditException {
        startBlock(topRow, leftColumn, bottomRow, rightColumn, useHeight, format, value,
                useBackground, true, false, false);
    }

    private void startBlock(int topRow, int leftColumn, int bottomRow, int rightColumn, boolean useHeight,
            short fontIndex, short value, boolean useBackground, boolean notNull, boolean partial,
            boolean deferred) throws CellException, com.mirafen.collation.EditException {
        prepareUpdate();
        blockEdit = new BlockOperation(topRow, leftColumn, bottomRow,
                rightColumn, useHeight, fontIndex, value,
                useBackground, notNull, partial, deferred);
    }

    /**
     * Does nothing when no block is pending, so it may be called more than once.
     */
    public void endBlock() {
        if (blockEdit != null) {
            blockEdit.release();
            blockEdit = null;
        }
    }

    private void runBlock(final int topRow, final int leftColumn,
            final int bottomRow, final int rightColumn, final boolean useHeight,
            final short fontIndex, short value, final boolean useBackground,
            final boolean notNull, final boolean partial, final boolean deferred)
            throws CellException, com.mirafen.collation.EditException {
        startBlock(topRow, leftColumn, bottomRow, rightColumn, useHeight, fontIndex,
                value, useBackground, notNull, partial, deferred);
        finishBlock();
    }

    /**
     * Requires a pending block from beginBlock; it is executed, then released.
     */
    public void finishBlock() {
        blockEdit.execute();
        endBlock();
    }

    private void notifyEdit(Workbook srcBook, int srcSheet1, int srcSheet2, int srcTop,
            int srcLeft, int srcBottom, int srcRight, Workbook dstBook, int dstSheet1, int dstSheet2, int dstTop,
            int dstLeft, int dstBottom, int dstRight, int options, boolean enabled) {
        if (workbook.getRecalcEngine() != null && enabled) {
            workbook.getRecalcEngine().onRangeMoved(srcBook, srcSheet1, srcSheet2, srcTop,
                    srcLeft, srcBottom, srcRight,
                    dstBook, dstSheet1, dstSheet2, dstTop,
                    dstLeft, dstBottom, dstRight, options);
        }
    }

    /**
     * Leaves the range operation pending until finishRangeBlock executes it or endRangeBlock
     * discards it.
     */
    public void applyRange(Area srcArea, Region srcRegion, Area dstArea, Region dstRegion,
            short options, boolean arrayUse, short xy, boolean keepDep,
            boolean notNull, boolean partial)
            throws CellException, com.mirafen.collation.EditException, RangeException {
        prepareUpdate();
        rangeEdit = new RangeOperation(srcArea, srcRegion, dstArea,
                dstRegion, options, arrayUse, xy, keepDep,
                notNull, partial);
    }

    public void endRangeBlock() {
        if (rangeEdit != null) {
            rangeEdit.release();
            rangeEdit = null;
        }
    }

    /**
     * Executes at once with notNull false.
     */
    public void applyRange(Area srcArea, Region srcRegion, Area dstArea, Region dstRegion,
            short options, boolean arrayUse, short xy, boolean keepDep)
            throws CellException {
        applyRangeAndFinish(srcArea, srcRegion, dstArea, dstRegion,
                options, arrayUse, xy, keepDep, false);
    }

    public void applyRangeAndFinish(Area srcArea, Region srcRegion, Area dstArea, Region dstRegion,
            short options, boolean arrayUse, short xy, boolean keepDep, boolean notNull)
            throws CellException, com.mirafen.collation.EditException, ReferenceException, RangeException {
        applyRange(srcArea, srcRegion, dstArea, dstRegion, options,
                arrayUse, xy, keepDep, notNull, false);
        finishRangeBlock();
    }

    /**
     * Like applyRangeAndFinish, but it also passes the partial flag through.
     */
    public void replayRange(Area srcArea, Region srcRegion, Area dstArea, Region dstRegion,
            short options, boolean arrayUse, short xy,
            boolean keepDep, boolean notNull, boolean partial)
            throws CellException {
        applyRange(srcArea, srcRegion, dstArea, dstRegion, options, arrayUse, xy, keepDep, notNull, partial);
        finishRangeBlock();
    }

    /**
     * Requires a pending range operation from applyRange; it is executed, then released.
     */
    public void finishRangeBlock() throws com.mirafen.collation.AccessException,
            com.mirafen.collation.EditException, ReferenceException, RangeException {
        rangeEdit.execute();
        endRangeBlock();
    }

    public CellRun columnRun(int C) {
        return colRuns.getRun(C);
    }

    public CellRun rowRun(int R) {
        return rowRuns.getRun(R);
    }

    /**
     * A stored cell's own style wins; empty positions take the style resolved from row and column.
     */
    public CellStyle2 findStyleOverride(Cell cell, int row, int col, int flags) {
        return cell == null ? resolveStyle(row, col, flags) : cell.style;
    }

    @Override
    public void clear() {
        reset(false);
    }

    @Override
    protected com.mirafen.collation.Replica createInstance(com.mirafen.collation.Cloner cloner) {
        return new Region(this, cloner);
    }

    /**
     * Compares two rows (or columns) of the sort range by the sort keys;
     * negative keys sort descending, empty cells go last.
     */
    public int compareCells(int first, int second) {
        int result = 0;
        int indexA = first;
        int indexB = second;
        // One comparison pass is made with at most one key, otherwise three; with three passes,
        // the pass number goes to Cell.compare, and a later pass is reached only if every key tied
        // in the earlier ones.
        byte sortCount = (byte) (sortKeyCount <= 1 ? 1 : 3);

        for (int sort = 0; sort < sortCount; ++sort) {
            for (int k = 0; k < sortKeyCount; ++k) {
                int keyIndex = sortKeys[k];
                if (keyIndex < 0) {
                    keyIndex = -keyIndex;
                }

                Cell cell1;
                Cell cell2;

                if (sortByRows) {
                    // Sort keys are 1-based offsets into the active range, and a negative key
                    // means descending. Key -2 with the range starting at column 3 compares column
                    // 4, descending.
                    int col = activeRange.getLeft() + keyIndex - 1;
                    cell1 = getCell(indexA, col);
                    cell2 = getCell(indexB, col);
                } else {
                    int row = activeRange.getTop() + keyIndex - 1;
                    cell1 = getCell(row, indexA);
                    cell2 = getCell(row, indexB);
                }

                // An empty or missing cell sorts after any non-empty one whatever the key
                // direction; two empty cells tie on this key.
                if (cell1 != null && !cell1.isEmpty()) {
                    if (cell2 == null || cell2.isEmpty()) {
                        return -1;
                    }
                    result = sortCount <= 1
                            ? cell1.compare(workbook.getMode(), cell2, true, true)
                            : cell1.compare(sort, workbook.getMode(), cell2, true, true);
                } else {
                    if (cell2 != null && !cell2.isEmpty()) {
                        return 1;
                    }
                    result = 0;
                }

                if (result != 0) {
                    // The sign flips only after both cells proved non-empty, so empty cells stay
                    // last under a descending key too.
                    if (sortKeys[k] < 0) {
                        result = -result;
                    }
                    break;
                }
            }

            if (result != 0) {
                return result;
            }
        }

        // Full ties fall back to the original position, which keeps the sort stable. Rows 5 and 9
        // that tie give -4, so row 5 stays first.
        return indexA - indexB;
    }

    void copyFormatters(Sheet3 doc, CopyContext cloner) {
        Region docTo = doc.getDocument();
        if (docTo != this) {
            // A region copied onto itself is not registered as a pair.
            cloner.registerPair(this, docTo);
        }

        // Every other sheet is copied into doc, last to first, each inside its own nested cloner
        // scope.
        for (int i = sheets.size(); i-- > 0;) {
            Sheet3 other = sheets.get(i);

            if (other != doc) {
                cloner.beginNested();
                other.copy(doc, cloner);
                cloner.endNested();
            }
        }
    }

    @Override
    protected void copy(com.mirafen.collation.Copyable srcCell, com.mirafen.collation.Cloner cloner,
            com.mirafen.collation.CopyPolicy policy) {
        Region doc = (Region) srcCell;

        // The source is prepared before any of its fields are read.
        doc.prepareUpdate();

        // A plain cloner is wrapped so the row ranges and copy modes below are always available.
        CopyContext context = cloner instanceof CopyContext ? (CopyContext) cloner : new CopyContext(cloner);

        context.registerPair(this, doc);

        boolean standalone = !context.isShallow();
        boolean boundLevel = context.copiesRows();
        // With no scope the copy is full and the whole sheet state below is merged. Scope DEFAULT
        // or none also merges the shared stores, objects and indexes.
        boolean sizeL = cloner.getScope() == null;
        boolean sharedLevel = sizeL || cloner.getScope() == com.mirafen.drawing.CopyScope.DEFAULT;

        com.mirafen.collation.CopyPolicy.Rule workbookRule = policy.workbookRule();
        if (sizeL) {
            workbookRule.mergeInto(doc.workbook, workbook, cloner);
        }

        com.mirafen.collation.CopyPolicy.Rule block = policy.stateRule();
        if (sizeL) {
            lastRow = block.merge(doc.lastRow, lastRow, cloner);
            lastCol = block.merge(doc.lastCol, lastCol, cloner);
            evalState = (EditorCellState) block.merge(doc.evalState, evalState, cloner);
        }

        sheetIndex = policy.indexRule(cloner).merge(doc.sheetIndex, sheetIndex, cloner);

        com.mirafen.collation.CopyPolicy.Rule current = policy.fieldRule();
        if (sizeL) {
            locked = current.merge(doc.locked, locked, cloner);
            calculating = current.merge(doc.calculating, calculating, cloner);
            protectionFlags = current.merge(doc.protectionFlags, protectionFlags, cloner);
            updating = current.merge(doc.updating, updating, cloner);
            defaultAlign = current.merge(doc.defaultAlign, defaultAlign, cloner);
            cursorState = current.merge(doc.cursorState, cursorState, cloner);
            calcMode = current.merge(doc.calcMode, calcMode, cloner);
            alignment = current.merge(doc.alignment, alignment, cloner);
            comment = (String) current.merge(doc.comment, comment, cloner);
            rowHeights = (TextCellList) current.merge(doc.rowHeights, rowHeights, cloner);
            colLabels = (TextCellList) current.merge(doc.colLabels, colLabels, cloner);
            sheetName = (String) current.merge(doc.sheetName, sheetName, cloner);
            sheetName2 = (String) current.merge(doc.sheetName2, sheetName2, cloner);

            // Row and column runs and the row list are merged only for a non-shallow copy.
            if (standalone) {
                rowRuns = (RunList) current.merge(doc.rowRuns, rowRuns, cloner);
                colRuns = (RunList) current.merge(doc.colRuns, colRuns, cloner);
            }

            if (boundLevel && policy.includesCells()) {
                int rowCount = doc.getRowCount();
                // Capacity is set before createRow so every target index below the source row
                // count exists.
                rows.ensureCapacity(rowCount, true);

                CellRow.CellRowList sourceRows = doc.rows;
                CellRow.CellRowList targetRows = rows;

                if (context.overwrites()) {
                    // copy the rows of the selected ranges, clearing rows missing in the source
                    RangeList ranges = context.getRanges();
                    for (int i = 0; i < ranges.size(); i++) {
                        Area area = ranges.get(i);
                        // Rows at or past the source row count are never visited, so target rows
                        // there keep their contents in either mode.
                        for (int R = area.getTop(); R <= area.getBottom() && R < rowCount; R++) {
                            CellRow row = sourceRows.getRow(R);
                            if (row != null) {
                                createRow(R).copy(row, cloner);
                            } else {
                                targetRows.setRow(R, null);
                            }
                        }
                    }
                } else {
                    // copy only rows the target does not have yet
                    RangeList ranges = context.getRanges();
                    for (int i = 0; i < ranges.size(); i++) {
                        Area area = ranges.get(i);
                        for (int R = area.getTop(); R <= area.getBottom() && R < rowCount; R++) {
                            CellRow row = sourceRows.getRow(R);
                            if (row != null && targetRows.getRow(R) == null) {
                                createRow(R).copy(row, cloner);
                            }
                        }
                    }
                }
            } else if (standalone) {
                current.mergeInto(doc.rows, rows, cloner);
            }

            flags = current.merge(doc.flags, flags, cloner);
        }

        current.mergeInto(doc.conditionalFormats, conditionalFormats, cloner);
        current.mergeInto(doc.validations, validations, cloner);

        if (sharedLevel) {
            current.merge(doc.primaryStore, primaryStore, cloner);
            current.merge(doc.secondaryStore, secondaryStore, cloner);
        }

        if (sizeL) {
            current.mergeInto(doc.drawingObjects, drawingObjects, cloner);
            current.mergeInto(doc.chartObjects, chartObjects, cloner);
            headerFooter = (HeaderFooter) current.merge(doc.headerFooter, headerFooter, cloner);
            current.merge(doc.localStore, localStore, cloner);
            calcPending = current.merge(doc.calcPending, calcPending, cloner);
        }

        current.mergeInto(doc.attachedObjects, attachedObjects, cloner);
        current.mergeInto(doc.sheets, sheets, cloner);

        // The base class copy runs after the sheet fields and before the styles and indexes are
        // merged.
        super.copy(srcCell, cloner, policy);

        com.mirafen.collation.CopyPolicy.Rule styles = policy.styleRule();

        if (sizeL) {
            boxA = (CellStyle2) styles.merge(doc.boxA, boxA, cloner);
            boxB = (CellStyle2) styles.merge(doc.boxB, boxB, cloner);
            boxC = (CellStyle2) styles.merge(doc.boxC, boxC, cloner);
            matrix = (CellStyle) styles.merge(doc.matrix, matrix, cloner);
        }

        if (sharedLevel) {
            styles.mergeInto(doc.sharedObjects, sharedObjects, cloner);
            styles.mergeInto(doc.recordIndex, recordIndex, cloner);
            styles.mergeInto(doc.listenerIndex, listenerIndex, cloner);
        }
    }

    public void fillBlock(int topRow, int leftColumn, int bottomRow, int rightColumn,
            com.mirafen.collation.ArrayBlock block) {
        // Rows 2 to 4 and columns 1 to 3 give a 3 by 3 block; the block is indexed from 0, not by
        // sheet position.
        int rowCount = bottomRow - topRow + 1;
        int colCount = rightColumn - leftColumn + 1;

        block.setSize(rowCount, colCount);

        for (int R = 0; R < rowCount; ++R) {
            CellRow row = getRow(topRow + R);

            com.mirafen.collation.BlockCell[] cels = block.getRow(R);

            for (int C = 0; C < colCount; ++C) {
                // A missing row fills its whole block row with empty cells.
                Cell cell = row == null ? null : row.get(leftColumn + C);

                if (cell != null) {
                    cels[C].setFrom(cell);
                } else {
                    cels[C].setEmpty();
                }
            }
        }
    }

    public EditorCellState parseCell(com.mirafen.collation.StringSink source, int row, int col, int parseOptions,
            EditorCellState cache, com.mirafen.collation.ParseContext context) throws ReferenceException {
        com.mirafen.collation.StringParser parsingStream = getCalcEngine().createParser(source);

        // A passed-in cache is cleared and reused, so its earlier contents never survive the call.
        if (cache == null) {
            cache = new EditorCellState();
        } else {
            cache.clear();
        }

        Workbook doc = workbook;

        boolean formulaFlags = (parseOptions & 0x1f) != 0;
        boolean requireEquals = (parseOptions & 0x80000000) != 0;
        boolean allowText = (parseOptions & 8) != 0;
        boolean tryArray = (parseOptions & 0x10) != 0;
        boolean forceStore = (parseOptions & 0x10000000) != 0;
        // True only when bit 0x40000000 is set and bit 0x10000000 is clear, so a set forceStore
        // bit always rules out the reference-only path.
        boolean referenceOnly = (parseOptions & 0x50000000) == 0x40000000;
        boolean resolveText = (parseOptions & 0x20000000) != 0;

        if (referenceOnly && !forceStore && (parsingStream.startsWith((short) 61) || !requireEquals)) {
            cache.setRangeRef(doc.getRecalcEngine().parseReference(parsingStream, doc,
                    this, row, col, parseOptions, cache.indexes, context));
        } else {
            if (formulaFlags && tryArray) {
                try {
                    // The input is wrapped in braces and tried as an array formula first.
                    com.mirafen.collation.StringSink ranged = new com.mirafen.collation.StringSink();
                    ranged.append('{');
                    ranged.append(source);
                    ranged.append('}');

                    // try the input as an array formula first
                    parsingStream.reset(ranged);
                    cache.setRangeRef(doc.getRecalcEngine().parseReference(parsingStream, doc, this,
                            row, col, parseOptions, cache.indexes, context));
                } catch (RuntimeException e) {
                    // Any runtime failure of the braced parse just means it is not an array
                    // formula.
                    cache.setRangeRef((RangeReference) null);
                }

                if (cache.rangeRef == null) {
                    // Rewind to the unwrapped input before the plain parse.
                    parsingStream.reset(source);
                }
            }

            if (cache.rangeRef == null) {
                if (formulaFlags && !allowText) {
                    throw new ReferenceException(ReferenceException.BAD_STYLE);
                }
                cache.quoted = parsingStream.startsWith((short) 39);

                // 32767 is Short.MAX_VALUE; longer input is rejected rather than stored.
                if (parsingStream.length() > 32767) {
                    throw new ReferenceException(ReferenceException.TOO_LONG);
                }

                // The input is stored as text when it starts with the quote code, when storing is
                // forced, or when it does not match the parser's format state.
                if (cache.quoted || forceStore
                        || !cache.formatState.matches(doc.parserPool, parsingStream, cache.indexes)) {
                    cache.formatState.load(parsingStream);
                    cache.valueCache = com.mirafen.textlayout.TextUtil.toText(source);
                    parsingStream.rewind();
                    cache.hasLineBreak = parsingStream.indexOf((short) 10) >= 0;
                    cache.indexes[0] = -1;
                }
            }

            // With bit 0x20000000, text that parsed as no reference is offered to the recalc
            // engine to resolve as one.
            if (resolveText && cache.rangeRef == null && !cache.formatState.isEmpty()) {
                cache.setRangeRef(doc.getRecalcEngine().resolveReference(cache.formatState));
            }
        }

        // The parser is returned to the pool on both the reference path and the text path.
        doc.parserPool.release(parsingStream);

        return cache;
    }

    boolean hasListeners() {
        return listenerIndex.size() != 0;
    }

    boolean setCellValue(int row, int col, EditorCellState cache, boolean referRelAbs)
            throws com.mirafen.collation.EditException, CellException {
        boolean result = false;
        com.mirafen.textlayout.ItemIndex.Cursor editors = listenerIndex.query(null, row, col, row, col);

        while (editors.hasNext()) {
            SheetListener2 listener = (SheetListener2) editors.next();

            // The first listener covering the cell that accepts the edit ends the search; the
            // result says whether any listener accepted it.
            if (listener.editCell(row, col, cache, referRelAbs)) {
                result = true;
                break;
            }
        }

        editors.close();
        return result;
    }
}
