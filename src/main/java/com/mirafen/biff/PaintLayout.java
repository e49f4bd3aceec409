package com.mirafen.biff;

import com.mirafen.collation.StringSink;

/**
 * What a pane paints, gathered before each paint: the cell of every laid-out line and column (with
 * its conditional format applied), the nearest cells outside the view whose text may spill in,
 * and the selection state of the cells and the headings.
 * <p>
 * Lines (y) and columns (x) are the indexes of the pane's laid-out lines, not sheet indexes.
 */
class PaintLayout {
    /** the cells of each laid-out line */
    RowPaintCache[] rows = new RowPaintCache[0];
    /** the kind of selection (see SelectionList.getMode) */
    int selectionMode;

    private int[] rowIndices = new int[0];
    private int[] colIndices = new int[0];
    private int lineCount;
    private int columnCount;
    private final java.util.ArrayList<Range> ranges = new java.util.ArrayList<>();
    private int activeRow = -1;
    private int activeCol = -1;
    private boolean formulaView;
    private int editRow = -1;
    private int editCol = -1;
    private boolean overflow;

    PaintLayout() {
    }

    /**
     * Gathers the cells at the sheet rows rowIndices and columns colIndices, and the selection.
     * editSel is the selection whose active cell is being edited, or null.
     */
    void build(Sheet2 sheet, SelectionList selection, int[] rowIndices, int[] colIndices, boolean formulaView,
            SelectionList editSel) {
        this.rowIndices = rowIndices;
        this.colIndices = colIndices;
        this.lineCount = rowIndices.length;
        this.columnCount = colIndices.length;
        this.formulaView = formulaView;
        this.overflow = false;
        this.ranges.clear();
        this.activeRow = this.activeCol = -1;
        this.selectionMode = 0;
        if (selection != null) {
            for (int i = 0, n = selection.count(); i < n; i++) {
                this.ranges.add(new Range(selection.range(i)));
            }
            this.activeRow = selection.activeRow();
            this.activeCol = selection.activeCol();
            this.selectionMode = selection.getMode();
        }
        if (editSel != null) {
            this.editRow = editSel.activeRow();
            this.editCol = editSel.activeCol();
        } else {
            this.editRow = this.editCol = -1;
        }
        if (this.rows.length < this.lineCount) {
            RowPaintCache[] grown = new RowPaintCache[this.lineCount];
            System.arraycopy(this.rows, 0, grown, 0, this.rows.length);
            for (int i = this.rows.length; i < grown.length; i++) {
                grown[i] = new RowPaintCache();
            }
            this.rows = grown;
        }
        for (int y = 0; y < this.lineCount; y++) {
            int row = rowIndices[y];
            RowPaintCache cache = this.rows[y];
            cache.ensure(this.columnCount);
            for (int x = 0; x < this.columnCount; x++) {
                this.fill(sheet, row, colIndices[x], cache.cells[x], this.isEditCell(y, x));
            }
            // the nearest cells with content outside the view, whose text may spill into it
            cache.beforeIndex = -1;
            cache.before.setEmpty(null);
            cache.afterIndex = -1;
            cache.after.setEmpty(null);
            if (this.columnCount > 0) {
                CellRow cells = sheet.getRowObject(row);
                int size = cells != null ? cells.size() : 0;
                for (int col = Math.min(colIndices[0], size) - 1; col >= 0; col--) {
                    Cell cell = sheet.getCell(row, col);
                    if (cell != null && !cell.isEmpty()) {
                        this.fill(sheet, row, col, cache.before, false);
                        cache.beforeIndex = col;
                        break;
                    }
                }
                for (int col = colIndices[this.columnCount - 1] + 1; col < size; col++) {
                    Cell cell = sheet.getCell(row, col);
                    if (cell != null && !cell.isEmpty()) {
                        this.fill(sheet, row, col, cache.after, false);
                        cache.afterIndex = col;
                        break;
                    }
                }
            }
        }
    }

    private void fill(Sheet2 sheet, int row, int col, CellPaint into, boolean editText) {
        Cell cell = sheet.getCell(row, col);
        if (cell == null) {
            into.setEmpty(sheet.getDefaultStyle(row, col, 0));
            return;
        }
        into.set(cell);
        into.mergedRange = cell.style.merged ? sheet.getMergedRange(row, col) : null;
        // conditional formats change the style the cell is painted with
        into.style = sheet.findStyleOverride(cell, row, col, cell.style);
        if (editText && cell.hasFormula()) {
            if (into.formulaText == null) {
                into.formulaText = new StringSink();
            }
            into.formulaText.clear();
            into.formulaText.append(sheet.renderFormula(cell, row, col, sheet.workbook.getFormatOptions()));
        }
        if (into.isText() || into.style != null && into.style.getHorizontalAlign() == 6) {
            this.overflow = true;
        }
    }

    /** Some laid-out cell holds text (or a value centred across cells) that may spill over. */
    boolean hasOverflow() {
        return this.overflow;
    }

    /** The cell shows the text it is edited with: in the formula view every cell does. */
    boolean isEditCell(int y, int x) {
        if (y < 0 || x < 0 || y >= this.lineCount || x >= this.columnCount) {
            return false;
        }
        return this.formulaView || this.rowIndices[y] == this.editRow && this.colIndices[x] == this.editCol;
    }

    boolean isActiveCell(int y, int x) {
        return y >= 0 && x >= 0 && y < this.lineCount && x < this.columnCount
                && this.rowIndices[y] == this.activeRow && this.colIndices[x] == this.activeCol;
    }

    private boolean isSelected(int row, int col) {
        for (int i = 0; i < this.ranges.size(); i++) {
            if (this.ranges.get(i).containsCell(row, col)) {
                return true;
            }
        }
        return false;
    }

    /**
     * How the selection shades a cell: 0 for a cell outside the selection or the active cell of a
     * one-cell selection; else 1, with 2, 4, 8 and 0x10 when the selection goes on across the top,
     * left, bottom and right edge, and 0x20 in a pane that does not have the focus.
     */
    int getSelectionFlags(int y, int x, boolean activePane) {
        if (y < 0 || x < 0 || y >= this.lineCount || x >= this.columnCount) {
            return 0;
        }
        int row = this.rowIndices[y];
        int col = this.colIndices[x];
        if (!this.isSelected(row, col)) {
            return 0;
        }
        if (row == this.activeRow && col == this.activeCol) {
            // the active cell is not shaded
            return 0;
        }
        int flags = 1;
        if (row > 0 && this.isSelected(row - 1, col)) {
            flags |= 2;
        }
        if (col > 0 && this.isSelected(row, col - 1)) {
            flags |= 4;
        }
        if (this.isSelected(row + 1, col)) {
            flags |= 8;
        }
        if (this.isSelected(row, col + 1)) {
            flags |= 0x10;
        }
        if (!activePane) {
            flags |= 0x20;
        }
        return flags;
    }

    /** The heading of column x: 0, 1 when the selection meets it, 3 when it holds the whole column. */
    int getColumnState(int x) {
        if (x < 0 || x >= this.columnCount) {
            return 0;
        }
        int col = this.colIndices[x];
        int state = 0;
        for (int i = 0; i < this.ranges.size(); i++) {
            Range r = this.ranges.get(i);
            if (col >= r.getFirstCol() && col <= r.getLastCol()) {
                state |= r.isAllRows() ? 3 : 1;
            }
        }
        return state;
    }

    /** The heading of line y: 0, 1 when the selection meets it, 3 when it holds the whole row. */
    int getRowState(int y) {
        if (y < 0 || y >= this.lineCount) {
            return 0;
        }
        int row = this.rowIndices[y];
        int state = 0;
        for (int i = 0; i < this.ranges.size(); i++) {
            Range r = this.ranges.get(i);
            if (row >= r.getFirstRow() && row <= r.getLastRow()) {
                state |= r.isAllColumns() ? 3 : 1;
            }
        }
        return state;
    }

    /** The corner of the headings: 3 when the whole sheet is selected, else 0. */
    int getCornerState() {
        for (int i = 0; i < this.ranges.size(); i++) {
            if (this.ranges.get(i).isWholeSheet()) {
                return 3;
            }
        }
        return 0;
    }
}
