package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.core.SelectionContext;

import java.util.ArrayList;

/**
 * A list of ranges over a list of sheets (the cells of a range set are its sheets), that records
 * its changes: every change of the ranges is reported through onRangesChanged (0 a range was
 * added, 1 a range changed, 3 a range was removed) and fireChanged. While the list is being
 * copied (beginCopy .. endCopy) the changes are held back and reported once at the end.
 */
public class ChangeRecorder extends AbstractArray {
    private final CollationSource context;
    private final ArrayList<Range> ranges = new ArrayList<Range>();
    private final ArrayList<Sheet2> sheets = new ArrayList<Sheet2>();
    private int copyDepth;
    private boolean pending;
    private boolean marked;
    private int gridDepth;

    public ChangeRecorder(CollationSource context) {
        this.context = context;
    }

    protected ChangeRecorder(ChangeRecorder source, CopyInfo info) {
        super(source, info);
        this.context = source.context;
    }

    /** a copy is made by duplicate, which a selection list gives as a selection list */
    @Override
    public CellArray newInstance(CopyInfo info) {
        return duplicate(info);
    }

    @Override
    protected CellArray createCopy(CopyInfo info) {
        return new ChangeRecorder(this, info);
    }

    /** a new empty list of the same kind for the copy described by info */
    public CellArray duplicate(CopyInfo info) {
        return createCopy(info);
    }

    @Override
    protected void copyState(CopyableValue value, CopyInfo info) {
        super.copyState(value, info);
        copyValue(value, info);
    }

    /**
     * Takes the ranges and the sheets of another list.
     */
    public void copyValue(CopyableValue value, CopyInfo info) {
        if (value instanceof ChangeRecorder && value != this) {
            ChangeRecorder source = (ChangeRecorder) value;
            ranges.clear();
            for (Range r : source.ranges) {
                ranges.add(new Range(r));
            }
            sheets.clear();
            sheets.addAll(source.sheets);
            fireChanged();
        }
    }

    /**
     * Copies the ranges and sheets of another list into this one.
     */
    public void copy(ChangeRecorder source, CopyInfo info) {
        copyValue(source, info);
    }

    public CollationSource getContext() {
        return context;
    }

    // ------------------------------------------------------------------ the sheets

    /** the sheets the ranges lie on */
    public Sheet2 getCell(int index) {
        return sheets.get(index);
    }

    public int getCellCount() {
        return sheets.size();
    }

    /** adds a sheet (once) */
    public void addCell(Sheet2 sheet) {
        if (!sheets.contains(sheet)) {
            sheets.add(sheet);
            fireChanged();
        }
    }

    /** adds the single cell as a range */
    public void addCell(Position cell) {
        addRange(cell.getRow(), cell.getTop(), cell.getRow(), cell.getTop(), null);
    }

    /** adds a sheet (once) */
    public void add(Sheet2 sheet) {
        addCell(sheet);
    }

    public void addSheet(Sheet2 sheet) {
        addCell(sheet);
    }

    public int getSheetCount() {
        return getCellCount();
    }

    public Sheet2 getSheet(int index) {
        return getCell(index);
    }

    /** true when the sheet is one of the list's sheets */
    public boolean contains(Sheet2 sheet) {
        return sheets.contains(sheet);
    }

    /**
     * The workbook of the first sheet: the grid the list's edits go to.
     */
    public Workbook getGrid() {
        return sheets.isEmpty() ? null : sheets.get(0).getWorkbook();
    }

    // ------------------------------------------------------------------ the ranges

    public int size() {
        return ranges.size();
    }

    public int getCount() {
        return ranges.size();
    }

    public Range get(int index) {
        return ranges.get(index);
    }

    public Range getRange(int index) {
        return ranges.get(index);
    }

    public int getRangeCount() {
        return ranges.size();
    }

    /** copies the range at index into out */
    public void readRange(int index, Range out) {
        out.assignFrom(ranges.get(index));
    }

    public void copyOpTo(int index, Range out) {
        readRange(index, out);
    }

    /** replaces the range at index with a copy of r */
    public void setRange(int index, Range r) {
        ranges.get(index).assignFrom(r);
        changed(1, index);
    }

    public void setRangeBounds(int index, int top, int left, int bottom, int right) {
        ranges.get(index).setBounds2(Math.min(top, bottom), Math.min(left, right), Math.max(top, bottom),
            Math.max(left, right));
        changed(1, index);
    }

    /** sets the range at index to the single cell, adding it when index is the count */
    public void setCellAt(int index, Position cell) {
        if (index == ranges.size()) {
            addRange(cell.getRow(), cell.getTop(), cell.getRow(), cell.getTop(), null);
        } else {
            ranges.get(index).setCell(cell.getRow(), cell.getTop());
            changed(1, index);
        }
    }

    /** the list becomes the single range r */
    public void resetTo(Range r) {
        ranges.clear();
        ranges.add(new Range(r));
        changed(0, 0);
    }

    public void addRange(int top, int left, int bottom, int right, SelectionContext context) {
        ranges.add(new Range(Math.min(top, bottom), Math.min(left, right), Math.max(top, bottom),
            Math.max(left, right)));
        changed(0, ranges.size() - 1);
    }

    /** adds the range with the given corners */
    public void addCorners(Position topLeft, Position bottomRight) {
        addRange(topLeft.getRow(), topLeft.getTop(), bottomRight.getRow(), bottomRight.getTop(), null);
    }

    public void addRanges(Range.RangeArray array) {
        for (int i = 0; i < array.size(); i++) {
            Range r = array.getRange(i);
            ranges.add(new Range(r));
        }
        changed(0, ranges.size() - 1);
    }

    /** adds the area of a region as a range of its own */
    public void addRegion(Range region) {
        ranges.add(new Range(region));
        changed(0, ranges.size() - 1);
    }

    /** the list becomes the single range r */
    public void selectRange(RangeBase r) {
        selectBounds(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
    }

    public void selectBounds(int row1, int col1, int row2, int col2) {
        ranges.clear();
        addRange(row1, col1, row2, col2, null);
    }

    public void selectSingle(int row, int col) {
        selectBounds(row, col, row, col);
    }

    /** the list becomes the single cell */
    public void setCell(int row, int col) {
        selectSingle(row, col);
    }

    /** the list becomes the single range */
    public void setArea(int row1, int col1, int row2, int col2) {
        selectBounds(row1, col1, row2, col2);
    }

    /** adds a copy of the range */
    public void addRange(RangeBase r) {
        addRange(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), null);
    }

    /** drops the ranges (the sheets stay) */
    public void resetArea() {
        clearRanges();
    }

    /** drops the ranges and the sheets */
    @Override
    public void clear() {
        clearRanges();
        sheets.clear();
    }

    public void clearRanges() {
        if (!ranges.isEmpty()) {
            ranges.clear();
            changed(0, -1);
        }
    }

    public void clearWith(SelectionContext context) {
        clearRanges();
    }

    /** frees the ranges (the list becomes empty without a change report) */
    public void releaseRanges() {
        ranges.clear();
    }

    void release() {
        releaseRanges();
        sheets.clear();
    }

    /** true when a range holds the cell */
    public boolean coversCell(int row, int col) {
        for (Range r : ranges) {
            if (r.containsCell(row, col)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ marks and changes

    /** removes the mark; true when there was one */
    public boolean clearMarks() {
        boolean was = marked;
        marked = false;
        return was;
    }

    /** true while a change waits to be reported */
    public boolean hasPending() {
        return pending;
    }

    /** reports a change that waits */
    public void flushPending() {
        if (pending && copyDepth == 0) {
            pending = false;
            fireChanged();
        }
    }

    public void prepareCopy() {
        flushPending();
    }

    public void beginCopy() {
        copyDepth++;
    }

    public void endCopy() {
        if (copyDepth > 0 && --copyDepth == 0) {
            flushPending();
        }
    }

    public boolean isCopying() {
        return copyDepth > 0;
    }

    private void changed(int event, int index) {
        onRangesChanged(event, index);
        if (copyDepth > 0) {
            pending = true;
        } else {
            fireChanged();
        }
    }

    /**
     * A range was added (0), changed (1) or removed (3).
     */
    void onRangesChanged(int event, int index) {
    }

    /**
     * Reports a change to the list's listener and to afterChange.
     */
    protected void fireChanged() {
        afterChange();
    }

    /** a change of the list ended */
    protected void afterChange() {
    }

    /** brings state that depends on the list up to date before it is read */
    protected void ensureLoaded() {
    }

    /** the listener the list's changes are reported to, null for none */
    public SheetListener getListener() {
        return null;
    }

    // ------------------------------------------------------------------ evaluation

    /**
     * Holds back the notifications of the sheets while an edit through the list runs.
     */
    public void flushGrid() {
        ensureLoaded();
        Workbook book = getGrid();
        if (book != null && gridDepth++ == 0) {
            book.beginUpdate();
        }
    }

    public void syncGrid() {
        Workbook book = getGrid();
        if (book != null && gridDepth > 0 && --gridDepth == 0) {
            book.endUpdate();
        }
    }
}
