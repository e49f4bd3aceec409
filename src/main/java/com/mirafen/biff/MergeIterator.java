package com.mirafen.biff;

/**
 * Walks the merged areas of a sheet that meet a range: first() goes to the first one, next() to
 * the one after; both return false when there is none. current() is the area reached.
 */
public class MergeIterator {
    private final Sheet2 sheet;
    private final Range range;
    private int row;
    private int col;
    private Range current;
    private final java.util.HashSet<Range> seen = new java.util.HashSet<Range>();

    public MergeIterator(Sheet2 sheet, RangeBase range) {
        this.sheet = sheet;
        this.range = new Range(range);
    }

    public boolean first() {
        row = range.getFirstRow();
        col = range.getFirstCol() - 1;
        seen.clear();
        current = null;
        return next();
    }

    /**
     * Scans the cells of the range row by row for the next merged area not reached before.
     */
    public boolean next() {
        int lastRow = Math.min(range.getLastRow(), sheet.getLastRow());
        int lastCol = Math.min(range.getLastCol(), sheet.getLastColumn());
        while (true) {
            col++;
            if (col > lastCol) {
                col = range.getFirstCol();
                row++;
            }
            if (row > lastRow) {
                current = null;
                return false;
            }
            Range merged = sheet.mergeAt(row, col);
            if (merged != null && seen.add(merged)) {
                current = merged;
                return true;
            }
        }
    }
}
