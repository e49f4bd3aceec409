package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.collation.BindingSet;
import com.mirafen.collation.Copier;
import com.mirafen.collation.CopyableBase;
import com.mirafen.collation.LinkTable;
import com.mirafen.collation.ShiftException;
import com.mirafen.collation.WrappedException;
import com.mirafen.index.ItemSource;

/** A sheet region holding its rows, columns and cell records. */

public class Region extends CopyableBase {

    public LinkTable linkTable;
    public BindingSet bindings;
    CellStyle2[] auxFormats;
    CellStyle2[] defaultFormats;
    CellStyle2[] columnModels;
    boolean selected;
    int[] keyCache;
    int[] colWidths;
    int lastRow;
    private Cell activeCell;
    private CellRange cellIndex;
    int colCount;
    int columnCount;
    public final Workbook workbook;
    int activeCol;
    EditorCellState evalState;
    int colW;
    int sheetIndex;
    boolean calculating;
    short calcMode;
    TextCellList rowHeights;
    TextCellList colLabels;
    String name;
    public RunList columnInfo;
    public RunList colModel;
    public CellRow.CellRowList rowList;
    public final Dependencies.Tracker dependencies;
    public final RecordGrid cellGrid;
    public GRObject grObject;

    /** Change set that merges duplicate dependencies once pending changes have been finished. */
    private class RecalcTask extends CellRecord.ChangeSet {

        @Override
        protected void finishAll() {

            final boolean dirty = pendingCount() > 0;
            super.finishAll();
            if(dirty) {
                dependencies.mergeDuplicates();
            }
        }
    }

    /** Moves a block of cells by a row or column offset and updates the cell records affected by the move. */
    private class RangeShifter {

        private boolean keepLinks;
        private int shiftFlags;
        private CellRecord.Change cursor;

        /**
         * Releases every chain and forgets the change cursor. Run after each shift attempt, even a
         * failed one, so no record stays linked into a chain.
         */
        private void clearChains() {

            RecordGrid.releaseChain(insertList);
            RecordGrid.releaseChain(moveList);
            RecordGrid.releaseChain(shiftInList);
            RecordGrid.releaseChain(shiftOutList);
            RecordGrid.releaseChain(removeList);
            RecordGrid.releaseChain(mergeList);
            RecordGrid.releaseChain(splitList);
            RecordGrid.releaseChain(spanList);
            RecordGrid.releaseChain(edgeList);
            cursor = null;
        }

        private CellRecord insertList;
        private CellRecord moveList;
        private CellRecord shiftInList;
        private CellRecord shiftOutList;
        private CellRecord removeList;
        private CellRecord mergeList;
        private CellRecord splitList;
        private CellRecord spanList;
        private CellRecord edgeList;

        private boolean deleteMode;
        private boolean insertMode;
        private boolean fixedEdge;
        private int endCol;
        private int startCol;
        private int startRow;
        private int endRow;
        private int rowShift;
        private int colShift;
        private boolean noShift;
        private final CellRecord.ChangeSet listener;

        /**
         * Sorts the affected records into chains but moves no cells yet; applyShift does the
         * moving. A call with both offsets zero keeps every field at its default, and applyShift
         * then does nothing.
         */
        RangeShifter(int startRow, int startCol, int endRow, int endCol, int rowShift, int colShift, boolean insertMode, boolean deleteMode, boolean keepLinks, boolean fixedEdge, int shiftFlags) throws ShiftException {

            listener = new RecalcTask();

            this.noShift = rowShift == 0 && colShift == 0;
            if(this.noShift) {
                return;
            }

            // The fields keep the bounds as passed. Only the local copies below are clamped to the
            // sheet until applyShift clamps the fields.
            this.startRow = startRow;
            this.startCol = startCol;
            this.endRow = endRow;
            this.endCol = endCol;
            this.rowShift = rowShift;
            this.colShift = colShift;
            this.insertMode = insertMode;
            this.deleteMode = deleteMode;
            this.keepLinks = keepLinks;
            this.fixedEdge = fixedEdge;
            this.shiftFlags = shiftFlags;

            // Bit 0x10 of shiftFlags and bit 0x20 affect edge records during insertion. The whole
            // flag word is passed on to moveReferences.
            final boolean rightShift = (shiftFlags & 0x10) != 0;
            final boolean branchCount = (shiftFlags & 0x20) != 0;
            // True for a column shift, false for a row shift. Every axis-dependent test below
            // picks its side on this.
            final boolean axis = colShift != 0;

            if(startRow < 0) {
                startRow = 0;
            }
            // Clamps to the last row index 1048575 and the last column index 16383 of the sheet.
            if(endRow > 1048575) {
                endRow = 1048575;
            }
            if(startCol < 0) {
                startCol = 0;
            }
            if(endCol > 16383) {
                endCol = 16383;
            }

            // A range that is empty after clamping creates no cursor and falls through to
            // clearChains.
            if(startRow <= endRow && startCol <= endCol) {

                final int dstRow = startRow + rowShift;
                final int dstLastRow = endRow + rowShift;
                final int dstCol = startCol + colShift;
                final int dstLastCol = endCol + colShift;

                final CellRange shiftedRange = new CellRange(startRow, startCol, endRow, endCol);
                final CellRange destinationRange = new CellRange(dstRow, dstCol, dstLastRow, dstLastCol);
                cursor = CellRecord.Change.createFlagged(Region.this, startRow, startCol, endRow, endCol, Region.this, dstRow, dstCol, insertMode, deleteMode);

                // Re-runs the whole sort while the listener reports more pending work for this
                // source and destination pair. Each pass starts by dropping the chains from the
                // previous pass.
                do {

                    releaseLinks();

                    ItemSource.ItemIterator it = cellGrid.createSpanBetween(null, shiftedRange, destinationRange);

                    while(it.hasNext()) {

                        final CellRecord rec = (CellRecord) it.next();

                        final boolean oldSpan = rec.overlapsRange(startRow, startCol, endRow, endCol);
                        final boolean newSpan = rec.overlapsRange(dstRow, dstCol, dstLastRow, dstLastCol);

                        if(insertMode) {

                            if(!oldSpan && !newSpan) {

                                // With neither span touched, a record wholly past the insertion
                                // point on the shift axis moves forward. One that starts before it
                                // but lies inside the range on the other axis may be stretched.
                                // Anything else keeps its position.
                                if(axis ? rec.getLeft() >= startCol : rec.getTop2() >= startRow) {

                                    queueForward(rec);

                                } else if(
                                        axis
                                        ? (rec.getLeft() < startCol && rec.getTop2() >= startRow && rec.getBottom() <= endRow)
                                        : (rec.getTop2() < startRow && rec.getLeft() >= startCol && rec.getRight() <= endCol)

                                ) {

                                    if(rec.setVisible(axis)) {

                                        if(rec.isValid()) {

                                            listener.track(rec);
                                        } else {

                                            rec.undoChange(cursor);
                                            // Each push passes the old chain head to copyFrom and
                                            // makes rec the new head. applyShift walks each chain
                                            // through snapshot().
                                            rec.copyFrom(moveList);
                                            moveList = rec;
                                        }

                                    } else {

                                        queueBackward(rec);
                                        if(rec.isDirty()) {

                                            rec.copyFrom(edgeList);
                                            edgeList = rec;
                                        }
                                    }

                                } else {

                                    queueBackward(rec);
                                }

                            } else {

                                // For a column insertion this covers rows startRow..dstLastRow
                                // from startCol to the last column. For a row insertion it covers
                                // columns startCol..dstLastCol from startRow to the last row.
                                final int x3 = axis ? dstLastRow : 1048575;
                                final int y3 = axis ? 16383 : dstLastCol;

                                if(rec.overlapsRange(startRow, startCol, x3, y3)) {

                                    final boolean visibilityChanged = !branchCount && rec.setEnabled(axis);
                                    final boolean focusChanged = rightShift || visibilityChanged;
                                    final boolean leftEdge = (axis ? rec.getLeft() == startCol : rec.getTop2() == startRow);

                                    if(leftEdge && focusChanged && rec.matches(pickMode())) {

                                        rec.dropChange(cursor);
                                        rec.copyFrom(shiftOutList);
                                        shiftOutList = rec;

                                    } else if(leftEdge && focusChanged && rec.setLocked(axis)) {

                                        rec.undoChange(cursor);
                                        rec.copyFrom(moveList);
                                        moveList = rec;

                                    } else if(rec.isEmpty2()) {

                                        rec.applyChange(cursor);
                                        rec.copyFrom(insertList);
                                        insertList = rec;

                                    } else if(rec.isDirty()) {

                                        rec.copyFrom(edgeList);
                                        edgeList = rec;

                                    }
                                }
                            }

                            // a record that moves with the insertion must still fit inside the sheet
                            if(insertList == rec || moveList == rec) {

                                // Written as a subtraction so rec.getRight() + colShift cannot
                                // overflow. For example, colShift 3 and right edge 16381 gives
                                // 16380 < 16381, so the insert is refused.
                                if(axis ? (16383 - colShift < rec.getRight()) : (1048575 - rowShift < rec.getBottom())) {
                                    throw new ShiftException(ShiftException.TOO_LARGE);
                                }
                            }

                        } else if(deleteMode) {

                            // In delete mode, records touching either span are relinked or
                            // trimmed. The others move like records beside an insertion, but
                            // against the destination bounds.
                            if(oldSpan || newSpan) {

                                if(oldSpan) {

                                    if(rec.isEmpty2()) {

                                        rec.applyChange(cursor);
                                        rec.copyFrom(insertList);
                                        insertList = rec;

                                    } else if(rec.isDirty()) {

                                        rec.copyFrom(edgeList);
                                        edgeList = rec;

                                    }

                                } else {

                                    if(axis ? rec.getRight() >= startCol : rec.getBottom() >= startRow) {

                                        if(rec.setVisible(axis)) {

                                            rec.undoChange(cursor);
                                            rec.applyChange(cursor);
                                            rec.copyFrom(spanList);
                                            spanList = rec;

                                        } else if(!rec.isDirty()) {

                                            queueBackward(rec);
                                        } else if(rec.isEmpty2()) {

                                            rec.applyChange(cursor);
                                            rec.copyFrom(splitList);
                                            splitList = rec;
                                        } else {

                                            rec.copyFrom(edgeList);
                                            edgeList = rec;
                                        }

                                    } else {

                                        if(rec.matches(pickMode())) {

                                            rec.addChange(cursor);
                                            rec.copyFrom(removeList);
                                            removeList = rec;

                                        } else if(rec.removeProperty((short) 7)) {

                                            rec.addChange(cursor);
                                            rec.copyFrom(removeList);
                                            removeList = rec;

                                        } else if(rec.setVisible(axis)) {

                                            rec.applyChange(cursor);
                                            rec.undoChange(cursor);
                                            rec.copyFrom(mergeList);
                                            mergeList = rec;

                                        } else {

                                            if(rec.isEmpty2()) {

                                                rec.applyChange(cursor);
                                                rec.copyFrom(splitList);
                                                splitList = rec;

                                            } else if(rec.isDirty()) {

                                                rec.copyFrom(edgeList);
                                                edgeList = rec;
                                            }
                                        }
                                    }
                                }

                            } else {

                                if(axis ? rec.getLeft() >= dstCol : rec.getTop2() >= dstRow) {

                                    queueForward(rec);

                                } else if(
                                        axis
                                        ? rec.getLeft() < dstCol && rec.getTop2() >= dstRow && rec.getBottom() <= dstLastRow
                                        : rec.getTop2() < dstRow && rec.getLeft() >= dstCol && rec.getRight() <= dstLastCol

                                ) {

                                    if(rec.setVisible(axis)) {

                                        rec.undoChange(cursor);
                                        rec.copyFrom(moveList);
                                        moveList = rec;

                                    } else {

                                        queueBackward(rec);
                                        if(rec.isDirty()) {

                                            rec.copyFrom(edgeList);
                                            edgeList = rec;
                                        }
                                    }

                                } else {

                                    queueBackward(rec);
                                }
                            }

                        } else {

                            // For a plain move, records flagged by isFrozen keep their place even
                            // when they touch a span.
                            if(oldSpan || newSpan) {

                                if(oldSpan) {

                                    if(!rec.isFrozen() && rec.isEmpty2()) {

                                        rec.applyChange(cursor);
                                        rec.copyFrom(insertList);
                                        insertList = rec;
                                    }

                                } else {

                                    if(!rec.isFrozen() && rec.removeProperty((short) 7)) {

                                        rec.addChange(cursor);
                                        rec.copyFrom(removeList);
                                        removeList = rec;
                                    }
                                }

                            } else {

                                queueBackward(rec);
                            }
                        }
                    }

                    it.close();

                    // Records in the row or column just before the insertion point may need copies
                    // that spread into the inserted cells (shiftInList) or may need to grow
                    // (moveList).
                    if(insertMode) {

                        it = axis

                                ? cellGrid.createSpanSwapped(null, startRow, startCol - 1, endRow, startCol - 1)

                                : cellGrid.createSpanSwapped(null, startRow - 1, startCol, startRow - 1, endCol);

                        while(it.hasNext()) {

                            final CellRecord rec = (CellRecord) it.next();

                            if(axis

                                    ? rec.overlapsRange(startRow, 0, endRow, startCol - 1)
                                    : rec.overlapsRange(0, startCol, startRow - 1, endCol)

                                    ) {

                                if(!rightShift && rec.setSelected(axis) || branchCount) {

                                    if(rec.matches(pickMode())) {

                                        rec.dropChange(cursor);
                                        rec.copyFrom(shiftInList);
                                        shiftInList = rec;

                                    } else if(rec.setHidden(axis)) {

                                        rec.undoChange(cursor);
                                        rec.copyFrom(moveList);
                                        moveList = rec;
                                    }
                                }
                            }
                        }

                        it.close();
                    }

                } while(listener.applyPendingPair(shiftedRange, destinationRange));
                return;
            }

            clearChains();
        }

        private void releaseLinks() {

            if(insertList != null) {

                insertList.flush();
                insertList = null;
            }

            if(moveList != null) {

                moveList.flush();
                moveList = null;
            }

            if(shiftInList != null) {

                shiftInList.flush();
                shiftInList = null;
            }

            if(shiftOutList != null) {

                shiftOutList.flush();
                shiftOutList = null;
            }

            if(removeList != null) {

                removeList.flush();
                removeList = null;
            }

            if(mergeList != null) {

                mergeList.flush();
                mergeList = null;
            }

            if(splitList != null) {

                splitList.flush();
                splitList = null;
            }

            if(spanList != null) {

                spanList.flush();
                spanList = null;
            }

            if(edgeList != null) {

                edgeList.flush();
                edgeList = null;
            }
        }

        /**
         * Only insert or delete shifts along exactly one axis reach here. A row shift gives ROWS,
         * a column shift gives COLUMNS.
         */
        private Selection2 pickMode() {

            if(!insertMode && !deleteMode) {
                throw new AssertionError();
            }
            if((rowShift != 0) == (colShift != 0)) {
                throw new AssertionError();
            }

            return rowShift == 0 ? Selection2.COLUMNS : Selection2.ROWS;
        }

        private void queueForward(final CellRecord rec) throws ShiftException {

            rec.mergeChange(cursor);
            if(rec.isValid()) {
                listener.track(rec);
            }
        }

        private void queueBackward(final CellRecord rec) throws ShiftException {

            rec.removeChange(cursor);
            if(rec.isValid()) {
                listener.track(rec);
            }
        }

        /**
         * Performs the shift sorted by the constructor. The chains are released, and the listener
         * finished, even when an exception escapes.
         */
        void applyShift() throws CellException, ShiftException, ReferenceException {

            if(noShift) {
                return;
            }

            if(startRow <= endRow && startCol <= endCol) {
                final boolean rowShift2 = rowShift != 0;
                final boolean colShift2 = colShift != 0;
                // Unclamped bounds are kept for moveReferences, so references are moved by the
                // range as the caller gave it.
                final int oldStartRow = startRow;
                final int oldEndRow = endRow;
                final int oldStartCol = startCol;
                final int oldEndCol = endCol;
                final int newStartRow = startRow + rowShift;
                final int newEndRow = endRow + rowShift;
                final int newStartCol = startCol + colShift;
                final int newEndCol = endCol + colShift;

                // From here on the fields hold the bounds clamped to the sheet.
                if(startRow < 0) {
                    startRow = 0;
                }
                if(endRow > 1048575) {
                    endRow = 1048575;
                }
                if(startCol < 0) {
                    startCol = 0;
                }
                if(endCol > 16383) {
                    endCol = 16383;
                }

                final CellRange oldRange = new CellRange(startRow, startCol, endRow, endCol);
                final CellRange newRange = new CellRange(newStartRow, newStartCol, newEndRow, newEndCol);
                final int rowStoreCount = getRowStoreCount();

                // A range spanning every row with a column shift also moves column labels and
                // column models. One spanning every column with a row shift moves whole row
                // objects and row heights.
                final boolean shiftRows = startRow == 0 && endRow == 1048575 && colShift != 0;
                final boolean shiftColumns = startCol == 0 && endCol == 16383 && rowShift != 0;

                try {
                    // Edge records take the destination start when the shift is negative and the
                    // source start otherwise.
                    for(CellRecord rec = edgeList; rec != null; rec = rec.snapshot()) {

                        rec.matchesFlags(rowShift2, colShift2, (rowShift < 0) ? startRow + rowShift : startRow, (colShift < 0) ? startCol + colShift : startCol);
                    }

                    for(CellRecord rec = splitList; rec != null; rec = rec.snapshot()) {

                        if(rec.isDirty()) {

                            rec.matchesFlags(rowShift2, colShift2, this.startRow + rowShift, startCol + colShift);
                        }
                    }

                    for(CellRecord rec = insertList; rec != null; rec = rec.snapshot()) {

                        if(rec.isDirty()) {

                            if(rowShift2 && !rec.setVisible(false) || colShift2 && !rec.setVisible(true)) {
                                rec.matchesFlags(rowShift2, colShift2, this.startRow, startCol);
                            }
                        }
                    }

                    // Destination cells outside the source range are relocated first, before moved
                    // cells land on them.
                    final CellRange[] destinationSpans = newRange.subtract(oldRange);

                    for(int i = 0; i < destinationSpans.length; i++) {

                        final CellRange rect = destinationSpans[i];

                        relocateRange(rect.getTop2(), rect.getLeft(), rect.getBottom(), rect.getRight(), rect.isAllColumns(), (short) 6, (short) 7, false, false, true, false);
                    }

                    // Rows past the stored rows hold no cells, so the walk stops at the last
                    // stored row. If nothing is left, no row is walked.
                    if(oldRange.getBottom() >= rowStoreCount) {
                        oldRange.setBottom(rowStoreCount - 1);
                    }

                    if(oldRange.getBottom() >= oldRange.getTop2()) {

                        // The row limit is raised to fit the moved rows before any row is created
                        // or moved.
                        setRowLimit(oldRange.getBottom() + rowShift);

                        // walk rows and columns against the shift direction so cells are not overwritten
                        int dy = 1;
                        int dx = 1;
                        // Walking against the shift keeps a cell from being overwritten before it
                        // has moved. For example, shifting columns 2..4 right by 1 visits 4, 3, 2,
                        // so column 4 goes to 5 before column 3 moves into 4.
                        if(colShift > 0) {

                            oldRange.flipCols();
                            dx = -1;
                        }

                        if(rowShift > 0) {

                            oldRange.flipRows();
                            dy = -1;
                        }

                        int dstRow = oldRange.getTop2();
                        while(true) {

                            final CellRow rowObject = getRowObject(dstRow);
                            if(shiftColumns) {

                                // A row spanning every column is moved as one object. The source
                                // slot is emptied first.
                                setRowCells(dstRow, (CellRow) null);
                                setRowCells(dstRow + rowShift, rowObject);

                            } else {

                                if(rowShift == 0) {

                                    if(rowObject != null) {

                                        rowObject.moveSpan(startCol, startCol + colShift, endCol - startCol + 1);
                                        rowObject.shrink();
                                    }

                                } else {

                                    // factor is the last source column that can hold a cell:
                                    // endCol capped at the row's last index, or -1 when the row is
                                    // absent. Since startCol is at least 0 after clamping,
                                    // reaching the copy loop means rowObject is not null.
                                    int factor = -1;
                                    if(rowObject != null) {

                                        factor = endCol;
                                        if(factor > rowObject.lastIndex()) {

                                            factor = rowObject.lastIndex();
                                        }
                                    }

                                    if(factor >= startCol) {

                                        final CellRow newRowObject = getOrCreateColumn(dstRow + rowShift);
                                        newRowObject.growTo(factor + colShift);

                                        int col = oldRange.getLeft();
                                        final int lastCol = oldRange.getRight();

                                        while(true) {

                                            final Cell cell = rowObject.getCell(col);

                                            if(cell != null) {

                                                rowObject.setCell(col, null);
                                                newRowObject.setCell(col + colShift, cell);

                                            } else {

                                                // An empty source cell clears the matching
                                                // destination cell, so no old value survives in the
                                                // moved block.
                                                newRowObject.clearCell(col + colShift);
                                            }

                                            if(col == lastCol) {
                                                break;
                                            }
                                            col += dx;
                                        }

                                    } else {

                                        // The source row has no cells in the span, so the
                                        // destination span is only cleared.
                                        final CellRow rowObject2 = getRowObject(dstRow + rowShift);
                                        if(rowObject2 != null) {

                                            rowObject2.clearSpan(startCol + colShift, endCol - startCol + 1);
                                        }
                                    }

                                    rowList.markRowDirty(dstRow);
                                    rowList.markRowDirty(dstRow + rowShift);
                                }
                            }

                            if(dstRow == oldRange.getBottom()) {

                                shrink();
                                break;
                            }
                            dstRow += dy;
                        }
                    }

                    if(shiftColumns) {

                        rowHeights.moveRange(startRow, startRow + rowShift, endRow - startRow + 1);
                        rowHeights.shrink();
                        columnInfo.splitAt(startRow + rowShift, startRow, endRow - startRow + 1);
                    }

                    if(shiftRows) {

                        colLabels.moveRange(startCol, startCol + colShift, endCol - startCol + 1);
                        colLabels.shrink();
                        colModel.splitAt(startCol + colShift, startCol, endCol - startCol + 1);
                    }

                    // The flip and row-count trimming above changed oldRange, so it is reset to
                    // the clamped bounds.
                    oldRange.setBounds2(startRow, startCol, endRow, endCol);
                    if(insertMode) {

                        // extend the row or column before the insertion into the inserted cells
                        boolean flag = false;
                        // The inserted block is filled from the row or column just before it. For
                        // example, inserting 3 rows at row 10 uses row 9 as the source and fills
                        // rows 10..12. An insertion at row 0 or column 0 has no source, so nothing
                        // is filled.
                        final CellRange insertedRange = new CellRange(startRow, startCol, endRow, endCol);
                        final CellRange edgeRange = new CellRange(insertedRange);

                        if(rowShift != 0) {

                            if(startRow != 0) {

                                edgeRange.setRows(startRow - 1, startRow - 1);
                                insertedRange.setBottom(startRow + rowShift - 1);
                                flag = true;
                            }

                        } else if(startCol != 0) {

                            edgeRange.setColumns(startCol - 1, startCol - 1);
                            insertedRange.setRight(startCol + colShift - 1);
                            flag = true;
                        }

                        if(flag) {

                            try {

                                propagateRange(insertedRange, Region.this, edgeRange, null, (short) 0, false, (short) 4, false, true);
                            } catch (CellEditException ex) {

                                // applyShift does not declare CellEditException, so it is wrapped.
                                throw new WrappedException(ex);
                            }

                            new ShiftNotifier(Region.this, insertedRange, rowShift != 0).execute(false);
                        }

                    } else if(!deleteMode && calculating && fixedEdge) {

                        // For a plain move while calculating with a fixed edge, the cells the move
                        // leaves behind are relocated as well.
                        final CellRange[] destinationSpans2 = oldRange.subtract(newRange);
                        for(int i1 = 0; i1 < destinationSpans2.length; i1++) {

                            final CellRange rect = destinationSpans2[i1];

                            relocateRange(rect.getTop2(), rect.getLeft(), rect.getBottom(), rect.getRight(), rect.isAllColumns(), (short) 0, (short) 7, true, false, true, false);
                        }
                    }

                    for(CellRecord n = insertList; n != null; n = n.snapshot()) {

                        n.clearRange(Region.this, true);
                        n.setPosition(rowShift, colShift);
                        if(n.isDirty()) {

                            if(rowShift2 && !n.setVisible(false) || colShift2 && !n.setVisible(true)) {

                                n.applyFlagPair(rowShift2, colShift2, newStartRow, newStartCol);
                            }
                        }
                        n.setRange(Region.this, true);
                    }

                    // Records in moveList stay anchored and are resized by the shift. pickMode
                    // records never go to this chain, as the assertion below checks.
                    for(CellRecord o = moveList; o != null; o = o.snapshot()) {

                        if(o.matches(pickMode())) {

                            throw new AssertionError();
                        }
                        o.clearRange(Region.this, true);
                        if(deleteMode && colShift2 ? o.getRight() < startCol : o.getBottom() < startRow) {

                            if(colShift2) {

                                o.setTop(newStartCol - 1);
                            } else {

                                o.setLeft(newStartRow - 1);
                            }
                        } else {

                            o.setSize(rowShift, colShift);
                        }
                        o.setRange(Region.this, true);
                    }

                    if(shiftInList != null && !insertMode) {

                        throw new AssertionError();
                    }

                    // Only an insertion fills this chain, and each record in it is one row or
                    // column thick. It gets one copy per inserted row or column, so colShift 3
                    // gives copies at offsets 3, 2 and 1.
                    for(CellRecord rec = shiftInList; rec != null; rec = rec.snapshot()) {

                        if(colShift2 ? rec.getRight() != rec.getLeft() : rec.getBottom() != rec.getTop2()) {

                            throw new AssertionError();
                        }
                        for(int i = colShift2 ? colShift : rowShift; i > 0; i--) {

                            final CellRecord copy = rec.withFormat(pickMode(), false);
                            copy.setPosition(colShift2 ? 0 : i, colShift2 ? i : 0);
                            copy.setRange(Region.this, false);
                        }
                    }

                    if(shiftOutList != null && !insertMode) {

                        throw new AssertionError();
                    }

                    // Each record here is first moved by the shift. It then gets copies at offsets
                    // -shift..-1, which fill the inserted cells behind it.
                    for(CellRecord rec = shiftOutList; rec != null; rec = rec.snapshot()) {

                        if(colShift2 ? rec.getRight() != rec.getLeft() : rec.getBottom() != rec.getTop2()) {

                            throw new AssertionError();
                        }

                        if(rec.isDirty()) {

                            throw new AssertionError();
                        }

                        rec.setPosition(rowShift, colShift);
                        for(int i = colShift2 ? (-colShift) : (-rowShift); i < 0; i++) {

                            final CellRecord copy = rec.withFormat(pickMode(), true);
                            copy.setPosition(colShift2 ? 0 : i, colShift2 ? i : 0);
                            copy.setRange(Region.this, false);
                        }
                    }

                    for(CellRecord rec = mergeList; rec != null; rec = rec.snapshot()) {

                        rec.clearRange(Region.this, true);
                        if(colShift2) {

                            rec.setHeight(newStartCol);
                            rec.setTop(newStartCol - 1);
                        } else {

                            rec.setWidth(newStartRow);
                            rec.setLeft(newStartRow - 1);
                        }
                        rec.setRange(Region.this, true);
                    }

                    for(CellRecord t = splitList; t != null; t = t.snapshot()) {

                        t.clearRange(Region.this, true);
                        if(colShift2) {

                            t.setHeight(newStartCol);
                        } else {

                            t.setWidth(newStartRow);
                        }

                        if(t.isDirty()) {

                            t.applyFlagPair(rowShift2, colShift2, newStartRow, newStartCol);
                        }

                        t.setRange(Region.this, true);
                    }

                    for(CellRecord rec = spanList; rec != null; rec = rec.snapshot()) {

                        rec.clearRange(Region.this, true);

                        rec.setPosition(rowShift, colShift);

                        if(colShift2) {

                            rec.setHeight(newStartCol);
                        } else {

                            rec.setWidth(newStartRow);
                        }

                        rec.setRange(Region.this, true);
                    }

                    for(CellRecord rec = edgeList; rec != null; rec = rec.snapshot()) {

                        rec.clearRange(Region.this, true);
                        rec.applyFlagPair(rowShift2, colShift2, newStartRow, newStartCol);
                        rec.setRange(Region.this, true);
                    }

                    // Removed records are only taken out of the grid; they are not put back.
                    for(CellRecord r = removeList; r != null; r = r.snapshot()) {

                        r.clearRange(Region.this, false);
                    }

                    // The condition always holds here, since a call with both offsets zero
                    // returned at the top. The flag word has 128 set for an insertion, 1 set for a
                    // deletion, and includes shiftFlags.
                    if(keepLinks && (rowShift | colShift) != 0) {

                        moveReferences(workbook, sheetIndex, oldStartRow, oldStartCol, sheetIndex, oldEndRow, oldEndCol,
                                workbook, sheetIndex, oldStartRow + rowShift, oldStartCol + colShift, sheetIndex,
                                oldEndRow + rowShift, oldEndCol + colShift,
                                (insertMode ? 128 : 0) | (deleteMode ? 1 : 0) | shiftFlags, true);
                    }

                } finally {

                    listener.finishAll();

                    clearChains();

                    workbook.resetRanges();

                }

                // Full-width or full-height shifts refresh everything. Otherwise the source rows
                // and the shifted rows, clamped to the sheet, are refreshed.
                if(shiftColumns || shiftRows) {

                    refreshAll(false, true);

                } else {

                    refreshRange(oldRange.getTop2(), oldRange.getBottom(), false, true);
                    oldRange.shift(rowShift, colShift);
                    oldRange.clampToSheet();
                    refreshRange(oldRange.getTop2(), oldRange.getBottom(), false, true);
                }

                // These three steps run only when the move finished without an exception.
                endUpdate();

                workbook.calcState.refresh();

                workbook.notifyChanged();
            }
        }
    }

    public static class CellValidator {

        /**
         * Drops the change from any record that does not overlap its rectangle, and always reports
         * success.
         */
        protected boolean handleChange(CellRecord rec, CellRecord.Change change) throws ShiftException {

            if(!rec.overlapsRange(change.getX1(), change.getY1(), change.getX2(), change.getY2())) {

                rec.removeChange(change);
            }

            return true;
        }
    }

    public class BranchCopier extends Copier {

        public final Region getOwner() {

                return Region.this;
        }

        @Override
        public com.mirafen.collation.CellArray createEntry(com.mirafen.collation.CopyInfo info) {
            // The new copier is bound to a fresh Region created from info.
            return ((Region) getOwner().newInstance(info)).new BranchCopier(this, info);
        }

        @Override
        public void copyEntry(com.mirafen.collation.CopyableValue dst, com.mirafen.collation.CopyInfo info) {

            CopyContext ctx = (CopyContext)info;
            BranchCopier bc = (BranchCopier)dst;

            // A fresh context between the two owners. Only the finished state is carried over from
            // the incoming context.
            CopyContext ctx2 = new CopyContext(getOwner(), bc.getOwner());

            if( ctx.isFinished()) {

                ctx2.markFinished();
            }

            getOwner().copy( (( BranchCopier) dst).getOwner(), ctx2);
        }

        @Override
        public int compare(com.mirafen.collation.CopyableValue o2) {
            // Equal only to the same instance; any other value compares as 1, never as a negative
            // number.
            return (o2 != this) ? 1 : 0;
        }

        BranchCopier() {
        }

        protected BranchCopier(final BranchCopier t, final com.mirafen.collation.CopyInfo info) {
            super(t, info);
        }
    }

}
