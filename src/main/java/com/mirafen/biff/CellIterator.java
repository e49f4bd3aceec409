/*
 * Walks a workbook in phases: first the cells of each sheet in turn through the RangeIterator2
 * helper, then, unless the flat flag was given, each non-null row-data entry and then each
 * non-null extra entry. start must run before advance, because it captures the three counts and
 * sets every index to -1 so that the first increment lands on position 0. While currentSheet is
 * set, the current* accessors report the helper's position. After that they fall back to the row
 * data or the extra entry held in currentStyle.
 */
package com.mirafen.biff;

public final class CellIterator {

    private Workbook workbook;
    private boolean isFlat;
    private int sheetCount;
    private int sheetIndex;
    private Sheet2 currentSheet;
    private int rowCount;
    private int rowIndex;
    private RowData currentRowData;
    private int extraCount;
    private int extraIndex;
    CellSource currentStyle;
    private RangeIterator2 cellDefaults;

    /**
     * The -1 counts make an advance before start fall through every phase and return false without
     * touching the null workbook.
     */
    public CellIterator() {
        sheetCount = -1;
        rowCount = -1;
        extraCount = -1;
        cellDefaults = new RangeIterator2();
    }

    public Sheet2 currentSheet() {
        return currentSheet != null ? currentSheet : currentRowData != null ? currentRowData.sheet : null;
    }

    public Cell currentCell() {
        return currentSheet != null ? cellDefaults.cell() : null;
    }

    public int currentRow() {
        return currentSheet != null ? cellDefaults.row() : -1;
    }

    public int currentColumn() {
        return currentSheet != null ? cellDefaults.column() : -1;
    }

    public CellSource currentStyle() {
        return currentSheet != null ? cellDefaults.source() : currentStyle;
    }

    public boolean start(Workbook book, boolean flag) {
        workbook = book;
        isFlat = flag;
        sheetCount = book.getSheetCount();
        sheetIndex = -1;
        rowCount = book.getRowDataCount();
        rowIndex = -1;
        extraCount = book.getExtraCount();
        extraIndex = -1;
        return advance();
    }

    /**
     * Returns true while positioned on an item. In the sheet phase it first asks the helper for
     * its next cell; when that runs out it moves to the next sheet whose start succeeds, skipping
     * sheets that yield nothing. Once sheetIndex reaches sheetCount, the labelled block is skipped
     * on every later call.
     */
    public boolean advance() {
        sheets: {
            if(sheetIndex < sheetCount) {
                if(cellDefaults.next())
                    return true;
                do {
                    if(++sheetIndex >= sheetCount)
                        break sheets;
                    currentSheet = workbook.getSheet(sheetIndex);
                } while(!cellDefaults.start(currentSheet, isFlat));
                return true;
            }
        }
        // Clearing currentSheet switches every current* accessor over to the non-sheet phases.
        currentSheet = null;
        if(!isFlat) {
            do {
                if(++rowIndex >= rowCount)
                    break;
                // The same object is kept as currentStyle so that currentStyle() can return it;
                // null entries are skipped.
                currentStyle = currentRowData = workbook.getRowData(rowIndex);
                if(currentStyle != null)
                    return true;
            } while(true);
            // Cleared so that currentSheet() no longer reports a row-data sheet during the extra
            // phase.
            currentRowData = null;
            do {
                if(++extraIndex >= extraCount)
                    break;
                currentStyle = workbook.getExtra(extraIndex);
                if(currentStyle != null)
                    return true;
            } while(true);
        }
        return false;
    }
}
