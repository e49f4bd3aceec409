package com.mirafen.biff;

import com.mirafen.collation.TextBuffer;

/**
 * The labels of the headings: row numbers counted from 1 and column letters (A to Z, then AA).
 */
final class HeaderLabels {
    private HeaderLabels() {
    }

    /** Appends the number of a row (or of an outline level) with the given index, counted from 1. */
    static void formatRowLabel(int index, TextBuffer text) {
        text.appendInt(index + 1);
    }

    /** Appends the letters of a column: 0 gives A, 25 gives Z, 26 gives AA. */
    static void formatColumnLabel(int index, TextBuffer text) {
        CellReferenceUtil.appendColumnLetters(index, text);
    }
}
