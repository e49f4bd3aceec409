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

    /** The value as text, in its format when it has one. */
    public String getText() {
        if (cell == null || format == null)
            return cell == null ? "" : cell.getText();
        StringSink text = new StringSink();
        format.format(null, cell, text);
        return text.toString();
    }
}
