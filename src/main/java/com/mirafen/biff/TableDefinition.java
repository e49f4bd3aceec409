/*
 * Describes a table over a sheet range: its names, visibility and filter flags, a data row count
 * and one TableColumn for each column of the range. The constructor builds the columns from the
 * header texts in the range's first row. Later setRange calls neither rebuild the columns nor
 * change the sheet, which stays the one the first range was on.
 */
package com.mirafen.biff;

import com.mirafen.RangeRef;
import com.mirafen.filter.AutoFilterRange;

import java.util.ArrayList;

public class TableDefinition {
    private RangeRef range;

    private String name;

    private String displayName;

    private String sheetTag = "worksheet";

    private AutoFilterRange filter;

    /**
     * The list is typed as Object, so its elements need a cast to TableColumn.
     */
    private ArrayList<Object> columns;

    /**
     * TableList.addTable sets this to its list size plus 2.
     */
    private int index;

    private boolean hidden;

    private Sheet2 sheet;

    private int dataRowCount;

    private boolean showHeaderRow = true;

    private boolean visible = true;

    private int totalFunction = 0;

    private boolean printable = false;

    public TableDefinition(String name, RangeRef range, int index) {
        Sheet2 sheet2 = sheet = range.getSheet1();
        this.name = name;
        this.displayName = name;
        this.range = range;
        this.index = index;

        int row = range.getRow1();
        columns = new ArrayList();
        // column names are read from the first row of the range
        for (int col = this.range.getCol1(); col <= range.getCol2(); col++) {
            // Example: a range over columns 2 to 4 yields three columns with positions 1, 2 and 3
            // and column numbers 3, 4 and 5, each named by the text of its first-row cell.
            String tname = sheet2.getText(row, col);

            TableColumn column = new TableColumn(
                    tname, columns.size() + 1, this, col + 1);
            columns.add(column);
        }
    }

    public AutoFilterRange getFilter() {
        return filter;
    }

    public void setFilter(AutoFilterRange filter) {
        this.filter = filter;
    }

    public ArrayList<Object> getColumns() {
        return columns;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getSheetTag() {
        return sheetTag;
    }

    public void setSheetTag(String sheetTag) {
        this.sheetTag = sheetTag;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getDataRowCount() {
        return dataRowCount;
    }

    public void setDataRowCount(int dataRowCount) {
        this.dataRowCount = dataRowCount;
    }

    public RangeRef getRange() {
        return range;
    }

    /**
     * Every setRange call clears this.
     */
    public String cachedKey;

    public void setRange(RangeRef range) {
        this.range = range;
        cachedKey = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getTotalFunction() {
        return totalFunction;
    }

    public void setTotalFunction(int totalFunction) {
        this.totalFunction = totalFunction;
    }

    public boolean isFiltered() {
        // Returns the value stored by setFiltered.
        return printable;
    }

    public void setFiltered(boolean printable) {
        this.printable = printable;
    }

    public Sheet2 getSheet() {
        return sheet;
    }
}
