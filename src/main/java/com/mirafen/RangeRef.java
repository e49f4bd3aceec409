package com.mirafen;

import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Sheet2;

/**
 * A public reference to a block of cells: rows row1 to row2 and columns col1 to col2 (zero based,
 * inclusive), on one sheet or on the sheets sheet1 to sheet2. The sheets may be null for a
 * reference that is not bound to a sheet.
 */
public class RangeRef {
    private int row1;
    private int col1;
    private int row2;
    private int col2;
    private Sheet2 sheet1;
    private Sheet2 sheet2;

    /**
     * A single cell, on no particular sheet.
     */
    public RangeRef(int row, int col) {
        this(row, col, row, col, null, null);
    }

    /**
     * A single cell on a sheet.
     */
    public RangeRef(int row, int col, Sheet2 sheet) {
        this(row, col, row, col, sheet, sheet);
    }

    public RangeRef(int row1, int col1, int row2, int col2, Sheet2 sheet) {
        this(row1, col1, row2, col2, sheet, sheet);
    }

    public RangeRef(int row1, int col1, int row2, int col2, Sheet2 sheet1, Sheet2 sheet2) {
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
        this.sheet1 = sheet1;
        this.sheet2 = sheet2;
    }

    /**
     * The block of a sheet's range on that sheet.
     */
    public RangeRef(RangeBase range, Sheet2 sheet) {
        this(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), sheet, sheet);
    }

    public RangeRef(RangeRef ref) {
        this(ref.row1, ref.col1, ref.row2, ref.col2, ref.sheet1, ref.sheet2);
    }

    public int getRow1() {
        return row1;
    }

    public int getCol1() {
        return col1;
    }

    public int getRow2() {
        return row2;
    }

    public int getCol2() {
        return col2;
    }

    public void setRow2(int row) {
        row2 = row;
    }

    public void setCol2(int col) {
        col2 = col;
    }

    public Sheet2 getSheet1() {
        return sheet1;
    }

    public boolean isSingleCell() {
        return row1 == row2 && col1 == col2;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RangeRef)) {
            return false;
        }
        RangeRef r = (RangeRef) obj;
        return row1 == r.row1 && col1 == r.col1 && row2 == r.row2 && col2 == r.col2 && sheet1 == r.sheet1 && sheet2 == r.sheet2;
    }

    @Override
    public int hashCode() {
        return ((row1 * 31 + col1) * 31 + row2) * 31 + col2;
    }

    @Override
    public String toString() {
        return "RangeRef(" + row1 + "," + col1 + ":" + row2 + "," + col2 + ")";
    }
}
