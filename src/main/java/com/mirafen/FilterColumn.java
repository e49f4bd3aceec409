package com.mirafen;

import com.mirafen.filter.Operator;

/**
 * A column of an auto filter as a program works with it (filter.AutoFilter.getHandle): its list
 * of distinct values, the values selected to show, custom criteria on text or numbers joined by
 * AND or OR, a top or bottom N (or percent) filter, and the rows the filter leaves shown.
 */
public interface FilterColumn {
    /** the text of the column's heading */
    String getFilterText();

    /** the number of distinct values of the column (a trailing entry stands for the blank cells) */
    int getItemCount();

    String getItemText(int index);

    /** shows only the rows whose value is one of the items at the indexes; null shows all */
    void setSelectedIndexes(int[] indexes) throws CellException;

    /** the items whose rows are shown */
    int[] getSelectedIndexes();

    /** shows the rows whose text meets operator1 operand1 and (or, with and false) operator2 operand2 */
    void setTextFilter(Operator operator1, String operand1, Operator operator2, String operand2, boolean and)
        throws CellException;

    void setNumericFilter(Operator operator1, double operand1, Operator operator2, double operand2, boolean and)
        throws CellException;

    /** shows the top (or bottom) count rows, or count percent of them */
    void setTopFilter(boolean top, int count, boolean percent) throws CellException;

    /** shows every row again */
    void clearFilter() throws CellException;

    /** the kind of the filter: 0 none, 1 criteria, 2 a value list, 4 and 8 an operand filter */
    int getFilterKind();

    int getOperand();

    void setOperandCode(int value) throws CellException;

    /** the first and second criterion as text with their operator, null when not set */
    String getFirstTextValue();

    String getSecondTextValue();

    /** true when the column holds only numbers (the average is then known) */
    boolean isFilterSet();

    double getAverage();

    int getRowStartCount();

    int getRowStart(int index);

    int getRowEnd(int index);

    int getRowCount();

    /** sorts the shown rows of the filter's range by this column, ascending or descending */
    void setVisibleFlag(boolean ascending) throws CellException;
}
