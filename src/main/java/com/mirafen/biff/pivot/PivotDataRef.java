package com.mirafen.biff.pivot;

import com.mirafen.collation.FormulaValue;
import com.mirafen.collation.StringSink;

/**
 * What a cell of a pivot table's data area stands for, as GETPIVOTDATA names it: after locate,
 * the data field and the field and item of every row and column field the cell lies in.
 */
public interface PivotDataRef {
    /**
     * Goes to the data cell at the sheet row and column.
     */
    void locate(int row, int col);

    /** the name of the data field of the cell, null when the cell is not a data cell */
    StringSink dataField();

    /** the number of fields the cell's position names */
    int fieldCount();

    /** true when the position cannot be named field by field */
    boolean isUnordered();

    StringSink fieldName(int index);

    /** the item of the field at the cell, null or empty for none */
    FormulaValue itemValue(int index);

    /** true when the field's items are dates */
    boolean isDateField(int index);
}
