/*
 * Extends RangeIterator across sheets: rowCursor indexes workbook sheets from startRow2 to endRow2
 * (0 to 32767 by default), stopping at the first null sheet. Each sheet is scanned with the
 * inherited window, and nextCell moves to the next sheet when the current one runs out.
 */
package com.mirafen.biff;

public class RowRangeIterator extends RangeIterator {

    public Workbook workbook;
    public int startRow2;
    public int endRow2;
    public int rowCursor;

    public RowRangeIterator(Workbook book) {
        workbook = book;
        startRow2 = 0;
        endRow2 = 32767;
    }

    @Override
    public boolean start() {
        rowCursor = startRow2 - 1;
        return nextRow();
    }

    @Override
    public final boolean nextCell() {
        while(colIndex < colEnd)
            if((cell = row.cells[++colIndex]) != null)
                return true;
        return advanceToCell() || nextRow();
    }

    /**
     * Sheets with no cell in the window are skipped. It returns false past endRow2 or at a null
     * sheet.
     */
    public boolean nextRow() {
        do {
            if(++rowCursor > endRow2)
                break;
            if((sheet = workbook.getSheet(rowCursor)) == null)
                break;
            if(super.start())
                return true;
        } while(true);
        return false;
    }
}
