package com.mirafen;

/**
 * A block of cells of a View's selection: rows row1 to row2 and columns col1 to col2 (zero based, inclusive).
 */
public class CellBlock {
    public int row1;
    public int col1;
    public int row2;
    public int col2;

    public CellBlock(int row1, int col1, int row2, int col2) {
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
    }

    public int getRowCount() {
        return row2 - row1 + 1;
    }

    public int getColCount() {
        return col2 - col1 + 1;
    }
}
