package com.mirafen.biff;

/**
 * One line laid out on an axis of a pane (a row on the row axis, a column on the column axis):
 * its model index, its inclusive pixel bounds start..end, its outline level and the state of its
 * outline button, and whether a page break follows it.
 */
class AxisLine {
    int start;
    int end;
    int index;
    /** the outline level of the line */
    int level;
    /** the outline button shown for the line: 0 none, 1 expanded (minus), 2 collapsed (plus) */
    int buttonState;
    /** true when a page break follows the line */
    boolean pageBreak;

    /**
     * Bounds are inclusive, so start 10 and end 19 give 10.
     */
    int getLength() {
        return this.end - this.start + 1;
    }

    int getSize() {
        return getLength();
    }

    void copyFrom(AxisLine other) {
        this.start = other.start;
        this.end = other.end;
        this.index = other.index;
        this.level = other.level;
        this.buttonState = other.buttonState;
        this.pageBreak = other.pageBreak;
    }
}
