/*
 * Holds the starting context for walking a reference: the workbook, sheet format, parent formula
 * cell with its head token, a start row and column, and up to three optional bounds with presence
 * flags. initialize resets all of it so a cursor can be reused, and copying is refused.
 */
package com.mirafen.formula;

import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.biff.XmlPartFactory;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

class ReferenceCursor extends CellTypeFlags
{
    Workbook source;
    Sheet2 format;
    FormulaCell parent;
    Token parentCell;
    int startRow;
    int startColumn;
    XmlPartFactory firstBound;
    boolean hasFirstBound;
    XmlPartFactory secondBound;
    boolean hasSecondBound;
    XmlPartFactory thirdBound;
    boolean hasThirdBound;

    public final CellArray newInstance(CopyInfo vti)
    {
        // Cursors cannot be duplicated through the copy interface; both copy hooks throw.
        throw new UnsupportedOperationException();
    }

    public final void copy(CopyableValue src, CopyInfo vti)
    {
        throw new UnsupportedOperationException();
    }

    void initialize(Workbook workbook, Sheet2 format, FormulaCell parent, int startRow, int startColumn)
    {
        source = workbook;
        this.format = format;
        this.parent = parent;
        // A missing parent leaves the head token null.
        this.parentCell = parent == null ? null : parent.head;
        this.startRow = startRow;
        this.startColumn = startColumn;
        // All three bounds and their flags are cleared, so bounds from an earlier use never carry
        // over.
        this.thirdBound = null;
        this.secondBound = null;
        this.firstBound = null;
        this.hasThirdBound = false;
        this.hasSecondBound = false;
        this.hasFirstBound = false;
    }

    final int getStartRow()
    {
        return startRow;
    }

    final int getStartColumn()
    {
        return startColumn;
    }
}
