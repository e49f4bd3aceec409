package com.mirafen.collation;

/**
 * A position in a grid of cells (column and row), filled by a lookup.
 */
public class CellPosition {
    public int col;
    public int row;

    public CellPosition() {
    }

    public CellPosition set(int col, int row) {
        this.col = col;
        this.row = row;
        return this;
    }
}
