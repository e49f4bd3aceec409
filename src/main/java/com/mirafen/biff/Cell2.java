/*
 * Mutable row/column pair for one sheet cell, changed in place by the offset, move, clamp and
 * assignment methods and compared in row-major order. Cell2 takes part in the collation copy
 * scheme: clone asks newInstance for an empty Cell2 and then copy fills it. copy, setFrom, equals
 * and the Position constructor all cast their argument to Cell2. Through the Position contract,
 * getRow gives the row and getTop gives the column.
 */
package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * This class implements a single position in the spreadsheet.
 * <p>
 * <pre>
 *  Cell2 cell = new Cell2();
 *  cell.setPosition(1,2); // Row 1, Col 2
 * </pre>
 */

public class Cell2 extends Position implements RangeLike, CellArray {
    /**
     * Package-private so Range reads them directly; nothing here checks them against sheet limits,
     * so any int is kept as given.
     */
    int row, col;

    // Operators

    public void setSum(int rowDelta, int colDelta, Cell2 origin) {
        // Origin may be this cell, since each field of origin is read before the same field is
        // written; for example origin (3,4) with deltas (1,-2) gives (4,2).
        row = rowDelta + origin.row;
        col = colDelta + origin.col;
    }

    /*
     * move +ve = right
     */

    public int moveCol(int delta) {
        // Returns the new column, so a caller can move and read in one step.
        return col += delta;
    }

    /*
     * move +ve = down
     */

    public int moveRow(int delta) {
        return row += delta;
    }

    /**
     * Each coordinate is pulled into the region on its own: with region rows 2..5, row 7 becomes 5
     * and row 0 becomes 2.
     */
    public void clampTo(RangeBase region) {
        row = Math.min(Math.max(row, region.getTop2()), region.getBottom());
        col = Math.min(Math.max(col, region.getLeft()), region.getRight());
    }

    public Cell2 duplicate() {
        return new Cell2(row, col);
    }

    /**
     * Row-major order: rows decide first and columns only break ties, so (1,9) sorts before (2,0),
     * and 0 means both coordinates match.
     */
    public int compareTo(Cell2 o) {
        if (row >= o.row) {
            if (row == o.row)
                return (col >= o.col) ? (col == o.col ? 0 : 1) : -1;
            return 1;
        }
        return -1;
    }
    
    public void copy(CopyableValue src, CopyInfo dst) {
        assign((Cell2) src);
    }
    
    public void setFrom(Position other) {
        assign((Cell2) other);        
    }
    
    public void assign(Cell2 other) {
        row = other.row;
        col = other.col;
    }

    @Override
    public boolean equals(CopyableValue other) {
        return isSameAs((Cell2) other);
    }
    
    public boolean isSameAs(Cell2 o2) {
        return row == o2.row && col == o2.col;
    }
    
    public boolean isAt(int row, int col) {
        return this.row == row && this.col == col;
    }

    /**
     * Returns the column, as Position callers such as Range.setCell(Position) and Range.clampCell
     * expect.
     */
    @Override
    public int getTop() {
        return col;
    }
    
    @Override
    public int getRow() {
        return row;
    }

    public void setPosition(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public void setCol(int i) {
        col = i;
    }

    /** the column of the position (as getTop gives it) */
    public int getCol() {
        return col;
    }

    public int getColumn() {
        return col;
    }

    public void setColumn(int col) {
        this.col = col;
    }

    public void setRow(int i) {
        row = i;
    }

    /**
     * Component-wise v1 minus v2, e.g. (5,7) minus (2,3) gives (3,4); results can be negative.
     */
    public void setDifference(Cell2 v1, Cell2 v2) {
        row = v1.row - v2.row;
        col = v1.col - v2.col;
    }

    public void subtract(Cell2 r) {
        row -= r.row;
        col -= r.col;
    }

    public void clear() {
    }

    public void shrink() {
    }

    public Cell2() {
    }

    public Cell2(Position src) {
        this((Cell2) src);
    }

    public Cell2(Cell2 src) {
        this.row = src.row;
        this.col = src.col;
    }

    public Cell2(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public CellArray newInstance(CopyInfo dst) {
        return new Cell2();
    }

    @Override
    public final CopyableValue clone(CopyInfo dst) {
        CellArray v = newInstance(dst);
        v.copy(this, dst);
        return v;
    }

    /**
     * A cell has only one row, so index 0 is the sole slot and any other index throws
     * AssertionError.
     */
    public void setRowAt(int index, int row) {
        switch (index) {
            case 0:
                this.row = row;
                break;
            default:
                throw new AssertionError();
        }
    }

    public void setColumnAt(int index, int col) {
        switch (index) {
            case 0:
                this.col = col;
                break;
            default:
                throw new AssertionError();
        }
    }

    @Override
    public String toString() {
        return "Row:" + row + " Col:" + col;
    }
}
