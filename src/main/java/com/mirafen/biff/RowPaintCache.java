package com.mirafen.biff;

/**
 * The cells of one visible row of a pane: one per visible column line, plus the nearest cells
 * with content before the first and after the last visible column (their text may spill into
 * view).
 */
class RowPaintCache {
    CellPaint[] cells = new CellPaint[0];
    /** the nearest cell with content left of the view, an empty cell when there is none */
    final CellPaint before = new CellPaint();
    int beforeIndex = -1;
    /** the nearest cell with content right of the view, an empty cell when there is none */
    final CellPaint after = new CellPaint();
    int afterIndex = -1;

    /**
     * Makes room for count cells.
     */
    void ensure(int count) {
        if (this.cells.length < count) {
            CellPaint[] grown = new CellPaint[count];
            System.arraycopy(this.cells, 0, grown, 0, this.cells.length);
            for (int i = this.cells.length; i < count; i++) {
                grown[i] = new CellPaint();
            }
            this.cells = grown;
        }
    }
}
