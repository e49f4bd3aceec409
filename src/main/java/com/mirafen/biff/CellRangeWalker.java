/*
 * Visits every position of a rectangular range on a sheet, row by row and left to right, and
 * creates missing rows and cells so that each position yields a Cell. rangeBounds holds the
 * requested rectangle and walkBounds the copy being walked. begin must run before moveNext.
 */
package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;

class CellRangeWalker extends AbstractArray {

    private Range rangeBounds;
    private Range walkBounds;
    int rowIndex;
    int colIndex;
    CellRow rowData;
    Sheet2 sheet;
    Cell cell;

    CellRangeWalker() {
        // Unless a constructor narrows it, the range spans rows 0 to 0xfffff and columns 0 to
        // 16383.
        rangeBounds = new Range(0, 0, 0xfffff, 16383);
        walkBounds = new Range();
    }

    CellRangeWalker(Sheet2 s) {
        this();
        sheet = s;
    }

    CellRangeWalker(Sheet2 s, int top, int left, int bottom, int right) {
        this(s);
        rangeBounds.setBounds2(top, left, bottom, right);
    }

    CellRangeWalker(Sheet2 s, Range bounds) {
        this(s, bounds.getTop2(), bounds.getLeft(), bounds.getBottom(), bounds.getRight());
    }

    boolean begin() {
        walkBounds.assignFrom(rangeBounds);
        sheet.ensureRows(walkBounds.getBottom());
        rowIndex = walkBounds.getTop2();
        return moveToStart();
    }

    /**
     * Fetches or creates the row at rowIndex and grows its cell array to reach the right edge. It
     * then places cell on the left column; a new cell gets the sheet's style for that position and
     * a format index of -1. Always returns true.
     */
    boolean moveToStart() {
        rowData = sheet.getOrCreateRow(rowIndex);
        colIndex = walkBounds.getLeft();
        rowData.growTo(walkBounds.getRight());
        if((cell = rowData.cells[colIndex]) == null) {
            cell = rowData.cells[colIndex] = new Cell(sheet, sheet.styleAt(rowIndex, colIndex));
            cell.setFormatIndex(-1);
        }
        return true;
    }

    /**
     * Returns false only when the bottom-right position is already current. Otherwise it steps
     * right, or past the right edge to the left column of the next row.
     */
    boolean moveNext() {
        if(colIndex == walkBounds.getRight()) {
            if(rowIndex == walkBounds.getBottom())
                return false;
            rowIndex++;
            moveToStart();
        } else if((cell = rowData.cells[++colIndex]) == null) {
            cell = rowData.cells[colIndex] = new Cell(sheet, sheet.styleAt(rowIndex, colIndex));
            cell.setFormatIndex(-1);
        }
        return true;
    }
}
