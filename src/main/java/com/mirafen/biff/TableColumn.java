/*
 * Describes one column of a TableDefinition: its header name, caption, formulas and subtotal
 * function, plus its place in the table and on the sheet. getRange derives the column's cell in
 * the table's last row from the table's current range, so it follows later setRange calls on the
 * table.
 */
package com.mirafen.biff;

import com.mirafen.RangeRef;

/**
 * A column of a table.
 */
public class TableColumn {
    private String cellFormula;

    private TableDefinition table;

    private String headerName;

    /**
     * Holds the 1-based place within the table; getRange adds it to the table's first column.
     */
    private int position;

    private String caption;

    private String totalFormula;

    private String subtotalFunction;

    /**
     * As TableDefinition sets it, this is the sheet column index plus one.
     */
    private int columnNumber;

    private CellRef value;

    public String customName;

    public TableColumn(String headerName, int position, TableDefinition table, int columnNumber) {
        this.headerName = headerName;
        this.position = position;
        this.table = table;
        this.columnNumber = columnNumber;
    }

    public String getCellFormula() {
        return cellFormula;
    }

    public void setCellFormula(String cellFormula) {
        this.cellFormula = cellFormula;
    }

    public void setValue(CellRef value) {
        this.value = value;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public String getLabel() {
        return caption;
    }

    public void setLabel(String caption) {
        this.caption = caption;
    }

    /**
     * Returns the cell of this column in the last row of the table range.
     * 
     * @return
     */
    public RangeRef getRange() {
        RangeRef tableArea = table.getRange();
        // Example: a table over columns 3 to 6 with position 2 gives column 4 in the range's last
        // row.
        return new RangeRef(tableArea.getRow2(), tableArea.getCol1() + position - 1, tableArea.getSheet1());
    }

    public String getSubtotalFunction() {
        return subtotalFunction;
    }

    public void setSubtotalFunction(String subtotalFunction) {
        // Only the name is stored, and getSubtotalFunction returns it as given.
        this.subtotalFunction = subtotalFunction;
        Sheet2 sheet = getRange().getSheet1();
        // The comparison is by string content.
        if (!"None".equals(subtotalFunction)) {
            String formula = "=SUBTOTAL(" + subtotalFunction + ",[" + headerName + "])";
        }
    }

    public String getTotalFormula() {
        return totalFormula;
    }

    public void setTotalFormula(String totalFormula) {
        this.totalFormula = totalFormula;
    }
}
