package com.mirafen.biff;

import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.RichText;

/**
 * What the pane painter needs of one cell: its value (as a collation cell, so that the number
 * format can show it), its style, its rich text runs, the merged area it lies in and, for the
 * formula view and the cell being edited, the text of its formula. The painter keeps one per
 * visible cell and compares them between paints to find what changed.
 */
class CellPaint extends com.mirafen.collation.Cell {
    /** the style the cell is painted with */
    CellStyle2 style;
    /** the merged area the cell lies in, null for none */
    Range mergedRange;
    /** the text of the cell's formula (without '=') or of its error constant, null for none */
    StringSink formulaText;
    boolean hasFormula;
    boolean hasValue;
    /** the cell is painted highlighted (a cell the user is tracing) */
    boolean highlighted;
    /** no cell outline is drawn around the cell */
    boolean skipOutline;
    /** the font runs of rich text, null for plain text */
    FormatRuns runs;

    CellPaint() {
    }

    /**
     * Takes the value, style and runs of a sheet cell; the merged area and the formula text are
     * left to the caller.
     */
    void copyFrom(Cell cell) {
        this.type = cell.type;
        this.value = cell.number;
        if (cell.type == Cell.TEXT && cell.text != null) {
            if (this.text == null) {
                this.text = new StringSink();
            }
            this.text.setText(cell.text);
        } else if (this.text != null) {
            this.text.clear();
        }
        this.style = cell.style;
        this.runs = cell.type == Cell.TEXT ? RichText.getRuns(cell.text) : null;
        this.hasValue = cell.hasValue();
        this.hasFormula = cell.hasFormula();
        this.highlighted = false;
        this.skipOutline = false;
    }

    void set(Cell cell) {
        this.copyFrom(cell);
        this.mergedRange = null;
        this.formulaText = null;
    }

    /**
     * An empty cell painted with the given style.
     */
    void setEmpty(CellStyle2 style) {
        this.type = EMPTY;
        this.value = 0;
        if (this.text != null) {
            this.text.clear();
        }
        this.style = style;
        this.runs = null;
        this.hasValue = false;
        this.hasFormula = false;
        this.highlighted = false;
        this.skipOutline = false;
        this.mergedRange = null;
        this.formulaText = null;
    }

    /**
     * True when the cell would be painted the same as the sheet cell.
     */
    boolean matches(Cell cell) {
        if (cell == null) {
            return this.type == EMPTY;
        }
        if (this.type != cell.type || this.style != cell.style
                || this.runs != (cell.type == Cell.TEXT ? RichText.getRuns(cell.text) : null)) {
            return false;
        }
        switch (this.type) {
            case TEXT:
                return this.text != null && cell.text != null && this.text.contentEquals(cell.text);
            case EMPTY:
                return true;
            default:
                return this.value == cell.number;
        }
    }

    /** the cell has something that can spill into its neighbours */
    boolean canOverflow() {
        return this.type != EMPTY;
    }

    /** a number shown in a date or time format */
    boolean isDate() {
        return this.type == NUMBER && this.style != null && this.style.numberFormat != null
                && this.style.numberFormat.isDate();
    }

    boolean isZero() {
        return this.type == NUMBER && this.value == 0;
    }

    /** the cell shows the text of its formula */
    boolean isFormulaText() {
        return this.hasFormula && this.formulaText != null;
    }

    /** the cell shows the text of its error constant */
    boolean isErrorText() {
        return !this.hasFormula && this.type == ERROR && this.formulaText != null;
    }
}
