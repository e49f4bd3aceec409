package com.mirafen.collation;

/**
 * A value as shown: the cell it comes from and the number format it is shown with, e.g. a tick
 * label of a chart axis.
 */
public class CellValue {
    private Cell cell;
    private NumberFormat format;

    public CellValue() {
    }

    public void set(Cell cell, NumberFormat format) {
        this.cell = cell;
        this.format = format;
    }

    public boolean isEmpty() {
        return cell == null || cell.isEmpty();
    }

    /** The value as text, without a format when there is none. */
    public String getText() {
        return cell == null ? "" : cell.getText();
    }
}
