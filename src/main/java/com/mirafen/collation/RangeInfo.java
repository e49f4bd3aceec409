package com.mirafen.collation;

/**
 * The cell range an object covers on a sheet: first and last row and column.
 */
public class RangeInfo {
    public int firstRow;
    public int firstCol;
    public int lastRow;
    public int lastCol;

    public RangeInfo(int firstRow, int firstCol, int lastRow, int lastCol) {
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    public boolean contains(int row, int col) {
        return row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol;
    }
}
