/*
 * Visits only the non-null cells of a sheet inside a row and column window, row by row and left to
 * right. start clips the window's rows to the sheet's first and last row, then advanceToCell scans
 * forward. nextCell continues along the current row before falling back to the following rows. The
 * position is exposed through the public fields rowIndex, colIndex and cell.
 */
package com.mirafen.biff;

public class RangeIterator {

    public Sheet2 sheet;
    public int startRow;
    public int endRow;
    public int startColumn;
    public int endColumn;
    public int firstRow;
    public int lastRow;
    public int colIndex;
    public int colEnd;
    public CellRow row;
    public Cell cell;
    public int rowIndex;
    public int currentRow;

    public RangeIterator(Sheet2 s, int top, int left, int bottom, int right) {
        setRange(s, top, left, bottom, right);
    }

    public RangeIterator(Sheet2 s, Range range) {
        setRange(s, range.getTop2(), range.getLeft(), range.getBottom(), range.getRight());
    }

    public RangeIterator(Sheet2 s) {
        this();
        sheet = s;
    }

    /**
     * The window runs from row 0 and column 0 to row 0xfffff and column 16383.
     */
    public RangeIterator() {
        endRow = 0xfffff;
        endColumn = 16383;
    }

    public boolean start() {
        firstRow = sheet.getFirstRow();
        lastRow = sheet.getLastRow();
        if(startRow > firstRow)
            firstRow = startRow;
        if(endRow < lastRow)
            lastRow = endRow;
        // Starting one row early lets the pre-increment in advanceToCell land on firstRow.
        currentRow = firstRow - 1;
        return advanceToCell();
    }

    /**
     * colEnd is the last column scanned in the current row; the pre-increment means the scan
     * resumes just right of the last cell returned.
     */
    public boolean nextCell() {
        while(colIndex < colEnd)
            if((cell = row.cells[++colIndex]) != null)
                return true;
        return advanceToCell();
    }

    /**
     * Missing rows are skipped. Each row is scanned up to the smaller of endColumn and its last
     * index. For example, with startColumn 5, endColumn 10 and a row whose lastIndex() is 3,
     * lastColumn becomes 3, and since 5 > 3 the row is skipped.
     */
    public boolean advanceToCell() {
        while(currentRow < lastRow) {
            if((row = sheet.getRow(++currentRow)) == null)
                continue;
            int column = startColumn;
            int lastColumn = endColumn;
            if(row.lastIndex() < lastColumn) {
                lastColumn = row.lastIndex();
                if(column > lastColumn)
                    continue;
            }
            while(true) {
                if((cell = row.cells[column]) != null) {
                    rowIndex = currentRow;
                    colIndex = column;
                    colEnd = lastColumn;
                    return true;
                }
                if(column == lastColumn)
                    break;
                column++;
            }
        }
        return false;
    }

    public void setRange(Sheet2 s, int top, int left, int bottom, int right) {
        sheet = s;
        startRow = top;
        startColumn = left;
        endRow = bottom;
        endColumn = right;
    }
}
