package com.mirafen.biff;

/**
 * The layout of a sheet window's formula bar: whether it shows one line or several (and then how
 * many, and which line is at the top), the width of its edit field and whether the name box is
 * shown beside it.
 */
public class EditBarModel {
    private boolean singleLine = true;
    /** the lines the expanded bar shows; kept while the bar is collapsed to one line */
    private int lineCount = 4;
    /** the first line shown, from 1 */
    private int topLine = 1;
    private int width;
    /** the widest the edit field may get */
    private int maxWidth = 32767;
    private boolean nameBoxVisible = true;

    public boolean isSingleLine() {
        return singleLine;
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getTopLine() {
        return topLine;
    }

    /**
     * Sets the lines the expanded bar shows, the first line shown and whether the bar is
     * collapsed to one line.
     */
    public void setLines(int count, int top, boolean single) {
        this.lineCount = Math.max(1, count);
        this.topLine = Math.max(1, top);
        this.singleLine = single;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public boolean isNameBoxVisible() {
        return nameBoxVisible;
    }
}
