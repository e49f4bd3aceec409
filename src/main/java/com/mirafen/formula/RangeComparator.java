/*
 * Orders two sheet rows by comparing their cells one column at a time over this comparator's
 * column span, returning the first non-zero result. The other comparator's sheet and row are used,
 * but its own column bounds are not.
 */
package com.mirafen.formula;

import com.mirafen.biff.Cell;
import com.mirafen.biff.Sheet2;

public class RangeComparator extends com.mirafen.collation.AbstractArray {
    Sheet2 sheet;
    int row;
    int startCol;
    int endCol;

    public RangeComparator(Sheet2 sheet, int row, int startCol, int endCol) {
        this.sheet = sheet;
        this.row = row;
        this.startCol = startCol;
        this.endCol = endCol;
    }

    @Override
    public int compare(com.mirafen.collation.CopyableValue value, com.mirafen.collation.CollateInfo info) {
        // Covers startCol..endCol inclusive; if endCol is below startCol the loop does not run and
        // the rows compare equal.
        int limit = endCol - startCol + 1;
        RangeComparator other = (RangeComparator)value;

        for (int i = startCol; i < startCol + limit; ++i) {
            Cell a = sheet.cellAt(row, i);
            Cell b = other.sheet.cellAt(other.row, i);
            // Identical references, including both null, count as equal; a null side always
            // sorts before a non-null one.
            if (a != b) { // handles nulls
                if (a == null || b == null)
                    return a == null ? -1 : 1;
                // Delegates to the cell's own comparison, passing the same collation info.
                int r = a.compare(b, info);
                if (r != 0)
                    return r;
            }
        }
        return 0;
    }
}
