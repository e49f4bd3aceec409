package com.mirafen;

/**
 * A block of cells of a View's selection: rows a to c and columns b to d (zero based, inclusive).
 */
public class LF {
    public int a;
    public int b;
    public int c;
    public int d;

    public LF(int row1, int col1, int row2, int col2) {
        a = row1;
        b = col1;
        c = row2;
        d = col2;
    }

    public int getRowCount() {
        return c - a + 1;
    }

    public int getColCount() {
        return d - b + 1;
    }
}
