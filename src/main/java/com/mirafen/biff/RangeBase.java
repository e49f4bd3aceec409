/*
 * Abstract contract for a rectangular block of cells with an inclusive first and last row and
 * column. Subclasses supply the bounds through getTop2, getLeft, getBottom and getRight, along
 * with the containment, overlap and sheet-span tests. The concrete methods here only forward to
 * those, giving other callers alternative names for the same values. A subclass therefore needs
 * only the abstract members for every alias to work.
 */
package com.mirafen.biff;

import com.mirafen.collation.BaseValue;
import com.mirafen.collation.CopyInfo;

public abstract class RangeBase extends BaseValue {

    public abstract boolean equalsRange(RangeBase r);
    
    public abstract boolean sameBounds(Range r);

    public abstract boolean containsRange(Range r);

    public abstract boolean containsAll(ItemList l2);
    
    public abstract boolean containsCell(Cell2 cell);
    
    public abstract boolean containsCell(int row0, int col0);
    
    public abstract int getLeft();

    public abstract int getRight();

    /**
     * First row of the range, inclusive; getTop, getFirstRow, firstRow and top all return this
     * value.
     */
    public abstract int getTop2();
    
    public abstract int getBottom(); 
    
    public abstract int getColumnCount();
    
    public abstract int getRowCount();

    public abstract boolean overlaps(int t2, int l2, int b2, int r2);
    
    public abstract boolean overlaps(Range r2);

    public abstract boolean overlaps(RangeBase r2);

    public abstract boolean isSingleCell();
    
    /**
     * Returns the pieces of this range left after removing r2; Range gives at most four.
     */
    public abstract Range[] subtract(Range r2);

    public abstract boolean isAllRows();
    
    public abstract boolean isAllColumns();    

    public abstract boolean isWholeSheet();
    
    /**
     * Moves the cell onto the nearest row and column inside this range.
     */
    public abstract void clampCell(Cell2 cell);
    
    @Override
    public abstract String toString();

    protected RangeBase() {
    }

    protected RangeBase(RangeBase src, CopyInfo dst) {
        super(src, dst);
    }

    /*
     * The names other callers use for the bounds (first/last row and column, inclusive).
     */

    public int getTop() {
        // Here getTop is the first row, whereas Cell2.getTop gives a column, so code reading a
        // Position and a RangeBase must not treat the two alike.
        return getTop2();
    }

    public int getFirstRow() {
        return getTop2();
    }

    public int getFirstCol() {
        return getLeft();
    }

    public int getLastRow() {
        return getBottom();
    }

    public int getLastCol() {
        return getRight();
    }

    public int firstRow() {
        return getTop2();
    }

    public int firstCol() {
        return getLeft();
    }

    public int firstColumn() {
        return getLeft();
    }

    public int lastRow() {
        return getBottom();
    }

    public int lastCol() {
        return getRight();
    }

    public int lastColumn() {
        return getRight();
    }

    public int getFirstColumn() {
        return getLeft();
    }

    public int getLastColumn() {
        return getRight();
    }

    public int top() {
        return getTop2();
    }

    public int left() {
        return getLeft();
    }

    public int rowCount() {
        return getRowCount();
    }

    public int colCount() {
        return getColumnCount();
    }

    /**
     * True for whole rows: the range spans every column.
     */
    public boolean isFullRow() {
        return isAllColumns();
    }

    /**
     * True for whole columns: the range spans every row.
     */
    public boolean isFullColumn() {
        return isAllRows();
    }

    /** whole columns: the range spans every row */
    public boolean isColumnRange() {
        return isAllRows();
    }

    /** whole rows: the range spans every column */
    public boolean isRowRange() {
        return isAllColumns();
    }

    /**
     * Only tests overlap here; Range overrides this signature with a version that also cuts the
     * range down to the overlap.
     */
    public boolean intersects(Range r) {
        return overlaps(r);
    }
}
