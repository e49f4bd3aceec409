package com.mirafen.biff;

import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.Sheet;
import com.mirafen.drawing.SheetHandle;

/**
 * Passes refresh notifications of the workbook behind a {@link SheetHandle} on to the protection of each of its cells.
 */
public class CellRefreshListener implements RefreshListener {

    SheetHandle sheet;

    /**
     * Construct a new Cell Refresh Listener.
     * @param sheet Sheet handle whose cells are refreshed.
     */
    public CellRefreshListener(SheetHandle sheet) {
        this.sheet = sheet;

        // Registers at construction. Call dispose to unregister from the same workbook.
        Workbook.fromHost(this.sheet.getWorkbook().document).addListener(this);
    }

    /**
     * Updates the protection of every cell when {@code onlyCache} is set.
     */
    public void refreshCells(boolean onlyCache, boolean onlyRange, boolean immediate, short sheet) throws InterruptedException {
        if (onlyCache) {
            // Rows and columns are walked from last to first. Empty column slots are skipped.
            for (int row = this.sheet.getRowCount(); --row >= 0; ) {
                Sheet rowsheet = this.sheet.getRow(row);
                int col = rowsheet.getCells().getChildCount();
                while (--col >= 0) {
                    Object value = rowsheet.getCells().get(col);
                    if (value != null) {
                        CellProtection protection = ((FormattedCell) value).protection;
                        if (protection != null) {
                            protection.update(sheet);
                        }
                    }
                }
            }
        }
    }

    public void dispose() {
        Workbook.fromHost(this.sheet.getWorkbook().document).removeListener(this);
    }
}
