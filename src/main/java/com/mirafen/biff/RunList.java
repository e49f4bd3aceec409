/*
 * Keeps per-index size, style, visibility, outline level and flags for rows or columns as a doubly
 * linked list of CellRun runs that together cover indexes 0..last without gaps. Most range edits
 * go through applyRun, which splits the run under a range into up to three pieces, sets the middle
 * one and merges it with equal neighbours. rebuild then recomputes each start from the previous
 * end, along with maxLevel and the hiddenFlag marks. nodeAt finds runs by walking from a shared
 * cursor, and init must run before any lookup.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.LinkedNodes;

public class RunList extends AbstractArray implements Cloneable {
    /**
     * Chooses rows over columns: it selects the sheet's default row height or column width in
     * updateDefault, the 1024 or 256 fraction scale, and the vertical or horizontal dpi.
     */
    final boolean isRow;
    CellRun head;
    /**
     * Highest index covered; init makes the single first run end here, and a range from 0 to last
     * counts as the whole list in applyRun and setSizeRange.
     */
    int last;
    boolean defaultVisible;
    /**
     * Selects the side on which a run's outline group lies. When false, levelStatus,
     * hasVisibleAbove and extendRun look at the runs before an index; when true, they look at the
     * runs after it.
     */
    boolean reverse;
    int defaultSize;
    short defaultLevel;
    /**
     * Deepest level of any run, recomputed by each rebuild.
     */
    byte maxLevel;
    final Sheet2 sheet;
    /**
     * Last run reached by nodeAt or stepNext. It is shared, so a nodeAt call inside a stepNext
     * loop moves that loop too.
     */
    CellRun cursor;
    /**
     * Set by seekTo: the index at a given length, with subPosition holding the remainder inside
     * it, where a whole index is unitScale.
     */
    int position;
    int subPosition;

    /**
     * Drops all runs. nodeAt and rebuild need a head, so init must follow before any lookup, as
     * copyFrom does.
     */
    public void clear() {
        this.cursor = null;
        this.head = null;
    }

    RunList(Sheet2 region, boolean z) {
        this.sheet = region;
        this.isRow = z;
    }

    protected RunList(RunList runList, CopyInfo copyInfo) {
        super(runList, copyInfo);
        this.isRow = runList.isRow;
        // With copyInfo the sheet is taken through copyFor; without it both lists share one sheet.
        this.sheet = copyInfo != null ? (Sheet2) runList.sheet.copyFor(copyInfo) : runList.sheet;
    }

    @Override
    public Copyable newInstance(CopyInfo copyInfo) {
        return new RunList(this, copyInfo);
    }

    @Override
    public void copy(CopyableValue copyableValue, CopyInfo copyInfo) {
        RunList runList = (RunList) copyableValue;
        // The runs are copied as a chain, and the cursor is then set to the new head so that
        // nodeAt starts inside this list. rebuild recomputes starts and maxLevel.
        this.head = (CellRun) LinkedNodes.copyList(runList.head, copyInfo);
        this.last = runList.last;
        this.defaultVisible = runList.defaultVisible;
        this.reverse = runList.reverse;
        this.defaultSize = runList.defaultSize;
        this.defaultLevel = runList.defaultLevel;
        this.maxLevel = runList.maxLevel;
        super.copy(copyableValue, copyInfo);
        this.cursor = this.head;
        rebuild();
    }

    /**
     * Starts with one run covering 0..i with the given default size and visibility and the
     * workbook's default style; rebuild sets its start.
     */
    void init(int i, int i2, int i3, boolean z) {
        this.last = i;
        this.defaultSize = i2;
        this.defaultLevel = (short) i3;
        this.defaultVisible = z;
        this.head = new CellRun(i, i2, z, this.sheet.workbook.getDefaultStyle());
        rebuild();
    }

    /**
     * Copies the i3 entries starting at i2 onto those starting at i, then resets to defaults the
     * part of the source range the copy did not overwrite. Example: i=5, i2=8, i3=4 copies 8..11
     * onto 5..8 and resets 9..11.
     */
    void splitAt(int i, int i2, int i3) {
        int i4 = (i + i3) - 1;
        int i5 = (i2 + i3) - 1;
        if (i4 > this.last) {
            i4 = this.last;
        }
        copyRange(i, (i4 - i) + 1, i2, (i5 - i2) + 1, this, false, null);
        // Moving down, the source is trimmed from the front past the copied range; moving up, it
        // is trimmed from the back before it. Only indexes left without data get the default run.
        if (i < i2) {
            if (i2 <= i4) {
                i2 = i4 + 1;
            }
        } else if (i5 >= i) {
            i5 = i - 1;
        }
        if (i5 > this.last) {
            i5 = this.last;
        }
        if (i2 <= i5) {
            applyNode(i2, i5, new CellRun(0, this.defaultSize, this.defaultVisible, this.sheet.workbook.getDefaultStyle()));
        }
        rebuild();
    }

    /**
     * Splits cellRun at i and gives the upper part to cellRun2. Example: cellRun covering 0..9
     * with i=3 ends up as 0..3, and cellRun2 covers 4..9.
     */
    void insertAfter(CellRun cellRun, int i, CellRun cellRun2) {
        cellRun2.end = cellRun.end;
        cellRun2.start = i + 1;
        cellRun.end = i;
        // Links the new run before the old successor. The expression yields the new run whether or
        // not a successor exists, and that run then becomes cellRun's next.
        CellRun cellRun3 = (cellRun2.next = cellRun.next) != null ? cellRun2.next.prev = cellRun2 : cellRun2;
        cellRun.next = cellRun3;
        cellRun2.prev = cellRun;
    }

    void removeNode(CellRun cellRun) {
        CellRun next = cellRun.next;
        CellRun cellRun2 = cellRun.prev;
        // Keep the cursor on a live run, preferring the predecessor, which absorbs the removed
        // indexes.
        if (cellRun == this.cursor) {
            this.cursor = cellRun2 == null ? next : cellRun2;
        }
        if (next != null) {
            next.prev = cellRun2;
            if (cellRun2 == null) {
                // With no predecessor the successor becomes the head and has to start at 0.
                next.start = 0;
            }
        }
        if (cellRun2 != null) {
            // The predecessor takes over the removed run's indexes. If that leaves it equal to the
            // successor, the successor is removed as well, which extends the predecessor again.
            cellRun2.end = cellRun.end;
            cellRun2.next = next;
            if (next != null && cellRun2.diff(next) == 0) {
                removeNode(cellRun2.next);
                return;
            }
            return;
        }
        this.head = next;
    }

    /**
     * Sets indexes i..i2 to the given explicit flag, visibility, size, style, level, hiddenFlag
     * and flagged. A size of 0 or below keeps each run's stored size.
     */
    void applyRun(int i, int i2, boolean z, boolean z2, int i3, CellStyle2 cellStyle2, int i4, boolean z3, boolean z4) {
        // A range spanning the whole list is always treated as explicit, and an explicit edit also
        // moves the list defaults through updateDefault.
        if (i == 0 && i2 == this.last) {
            z = true;
        }
        if (z) {
            updateDefault(i3, z2);
        }
        boolean z7 = false;
        while (i <= i2) {
            CellRun nodeAt = nodeAt(i);
            int end = nodeAt.getEnd();
            if (end > i2) {
                end = i2;
            }
            // Runs that already match are skipped, so they are neither split nor merged.
            if (nodeAt.visible != z2 || (i3 >= 0 && nodeAt.size != i3) || nodeAt.style != cellStyle2 || nodeAt.explicit != z || nodeAt.level != i4 || nodeAt.hiddenFlag != z3 || nodeAt.flagged != z4) {
                // Notes whether the new flagged differs from the old one, or the old one disagrees
                // with a zero size. Any such case triggers a single layout rebuild of the sheet
                // after the loop.
                z7 |= (nodeAt.flagged == z4 && nodeAt.flagged == (i3 == 0)) ? false : true;
                CellRun cellRun = null;
                CellRun cellRun2 = null;
                // Example: a run 0..99 set over 10..19 becomes 0..9, then the edited 10..19, then
                // a clone keeping the old values for 20..99.
                if (nodeAt.getStart() < i) {
                    cellRun = (CellRun) nodeAt.clone();
                }
                if (nodeAt.getEnd() > end) {
                    cellRun2 = (CellRun) nodeAt.clone();
                }
                if (cellRun != null) {
                    insertAfter(nodeAt, i - 1, cellRun);
                    nodeAt = cellRun;
                }
                if (cellRun2 != null) {
                    insertAfter(nodeAt, end, cellRun2);
                }
                nodeAt.configure(i3, z, z2);
                nodeAt.style = cellStyle2;
                nodeAt.level = (byte) i4;
                nodeAt.hiddenFlag = z3;
                nodeAt.flagged = z4;
                // Merging into the predecessor moves nodeAt onto it, so the successor check below
                // compares against the merged run.
                if (nodeAt.prev != null && nodeAt.prev.diff(nodeAt) == 0) {
                    nodeAt = nodeAt.prev;
                    removeNode(nodeAt.next);
                }
                if (nodeAt.next != null && nodeAt.next.diff(nodeAt) == 0) {
                    removeNode(nodeAt.next);
                }
            }
            // insertAfter and removeNode kept starts and ends current, so nodeAt can find the next
            // index without a rebuild.
            i = end + 1;
        }
        if (z7) {
            this.sheet.rebuildLayout(false, true);
        }
    }

    void applyNode(int i, int i2, CellRun cellRun) {
        applyRun(i, i2, cellRun.explicit, cellRun.visible, cellRun.size, cellRun.style, cellRun.level, cellRun.hiddenFlag, cellRun.flagged);
    }

    /**
     * Copies count i4 of source runList from i3 onto count i2 starting at i, repeating the source
     * pattern. Example: i2=10 and i4=3 copy in chunks of 3, 3, 3 and 1, each starting again at i3.
     * With i4 of 1 or less, the single source index fills the whole target.
     */
    void copyRange(int i, int i2, int i3, int i4, RunList runList, boolean z, CopyContext copyContext) {
        int i5;
        CellRun nodeAt;
        // When source and target lie in this list and overlap, the source is read from a separate
        // copy so that writes cannot alter data still to be copied.
        if (runList == this && ((i <= i3 && (i + i2) - 1 >= i3) || (i3 <= i && (i3 + i4) - 1 >= i))) {
            RunList runList2 = new RunList(this.sheet, this.isRow);
            runList2.init(this.last, this.defaultSize, this.defaultLevel, false);
            runList2.copy(runList, copyContext);
            runList = runList2;
        }
        while (i2 > 0) {
            int i6 = i2;
            int sourceStart = i3;
            if (i6 <= i4 || i4 <= 1) {
                i5 = i6;
            } else {
                i5 = i4;
            }
            int i7 = i2 - i5;
            while (i5 > 0) {
                int end2 = i5;
                nodeAt = nodeAt(i);
                // A chunk never crosses the end of the target run, or of the source run below, so
                // each applyNode sets one uniform piece.
                if (nodeAt.getEnd() - i + 1 < end2) {
                    end2 = nodeAt.getEnd() - i + 1;
                }
                CellRun cellRun = new CellRun(0, this.defaultSize, false, nodeAt.style);
                // Source indexes past last leave the default run built just above.
                if (i3 <= this.last) {
                    cellRun.copy(runList.nodeAt(i3), copyContext);
                    if (cellRun.getEnd() - i3 + 1 < end2 && i4 > 1) {
                        end2 = cellRun.getEnd() - i3 + 1;
                    }
                }
                // z clears flagged on what is copied.
                if (z) {
                    cellRun.flagged = false;
                }
                applyNode(i, (i + end2) - 1, cellRun);
                i += end2;
                // A single-index source stays on the same index for every piece.
                i3 += i4 > 1 ? end2 : 0;
                i5 = i5 - end2;
            }
            i2 = i7;
            // Each pass starts over at the first source index.
            i3 = sourceStart;
        }
        rebuild();
    }

    /**
     * Applies size i3, explicit z and visibility z2 over i..i2 through each run's clone. The whole
     * range forces explicit and updates the defaults first.
     */
    void setSizeRange(int i, int i2, int i3, boolean z, boolean z2) {
        boolean z3;
        if (i == 0 && i2 == this.last) {
            z3 = true;
        } else {
            z3 = z;
        }
        if (z3) {
            updateDefault(i3, z2);
        }
        while (i <= i2) {
            CellRun nodeAt = nodeAt(i);
            int end = nodeAt.getEnd();
            if (end > i2) {
                end = i2;
            }
            CellRun cellRun = (CellRun) nodeAt.clone();
            // configure with a size of 0 sets flagged and keeps the stored size; a negative size
            // keeps it and clears flagged.
            cellRun.configure(i3, z3, z2);
            applyNode(i, end, cellRun);
            i = end + 1;
        }
        rebuild();
    }

    /**
     * Sets outline levels over i..i2, adding i3 to each run's level when z is true, else setting
     * i3, clamped to 0..7. Example: level 6 with i3=3 relative gives 7.
     */
    void adjustLevels(int i, int i2, int i3, boolean z) throws CellException {
        int i4;
        boolean z2 = false;
        while (i <= i2) {
            CellRun nodeAt = nodeAt(i);
            int end = nodeAt.getEnd();
            if (end > i2) {
                end = i2;
            }
            int i6 = z ? nodeAt.level + i3 : i3;
            if (i6 < 0) {
                i4 = 0;
            } else if (i6 > 7) {
                i4 = 7;
            } else {
                i4 = i6;
            }
            if (i4 != nodeAt.level) {
                CellRun cellRun = (CellRun) nodeAt.clone();
                cellRun.level = (byte) i4;
                applyNode(i, end, cellRun);
                z2 = true;
            }
            i = end + 1;
        }
        if (z2) {
            rebuild();
        }
    }

    /**
     * Sets flagged over i..i2 and rebuilds each time. The sheet layout is rebuilt only if
     * something changed.
     */
    void setFlagRange(int i, int i2, boolean z) throws CellException {
        boolean z2 = false;
        while (i <= i2) {
            CellRun nodeAt = nodeAt(i);
            int end = nodeAt.getEnd();
            if (end > i2) {
                end = i2;
            }
            if (nodeAt.flagged != z || (!z && nodeAt.size == 0)) {
                z2 = true;
                CellRun cellRun = (CellRun) nodeAt.clone();
                cellRun.flagged = z;
                // Clearing flagged on a zero-size run gives it the default size and visibility, so
                // the entries come back with a size instead of staying at 0.
                if (!z && cellRun.size == 0) {
                    cellRun.size = this.defaultSize;
                    cellRun.visible = this.defaultVisible;
                    cellRun.explicit = true;
                }
                applyNode(i, end, cellRun);
            }
            i = end + 1;
        }
        rebuild();
        if (z2) {
            this.sheet.rebuildLayout(false, true);
        }
    }

    /**
     * Replaces each run's style by whatever fillOperation.cloneCell returns for it. No rebuild
     * follows, because only styles change.
     */
    void remapStyle(int i, int i2, FillOperation fillOperation) {
        while (i <= i2) {
            CellRun nodeAt = nodeAt(i);
            int end = nodeAt.getEnd();
            if (end > i2) {
                end = i2;
            }
            CellRun cellRun = (CellRun) nodeAt.clone();
            cellRun.style = fillOperation.cloneCell(cellRun.style);
            applyNode(i, end, cellRun);
            i = end + 1;
        }
    }

    /**
     * Same walk as remapStyle, taking the style from fillOperation.prepareCell.
     */
    void unmapStyle(int i, int i2, FillOperation fillOperation) {
        while (i <= i2) {
            CellRun nodeAt = nodeAt(i);
            int end = nodeAt.getEnd();
            if (end > i2) {
                end = i2;
            }
            CellRun cellRun = (CellRun) nodeAt.clone();
            cellRun.style = fillOperation.prepareCell(cellRun.style);
            applyNode(i, end, cellRun);
            i = end + 1;
        }
    }

    /**
     * Styles are compared by reference, and runs already holding cellStyle2 are left unsplit.
     */
    void setStyleRange(int i, int i2, CellStyle2 cellStyle2) {
        while (i <= i2) {
            CellRun nodeAt = nodeAt(i);
            int end = nodeAt.getEnd();
            if (end > i2) {
                end = i2;
            }
            if (nodeAt.style != cellStyle2) {
                CellRun cellRun = (CellRun) nodeAt.clone();
                cellRun.style = cellStyle2;
                applyNode(i, end, cellRun);
            }
            i = end + 1;
        }
    }

    /** the outline summary lines come before their details (the file's WSBOOL record) */
    boolean summaryBefore;
    /** the default size as the file gave it, and whether lines are hidden by default */
    int defaultHeight = 255;
    boolean zeroHeight;

    /**
     * The default size as a file gives it (DEFAULTROWHEIGHT, DEFCOLWIDTH); with fromSheet the
     * lines take the sheet's own default size instead.
     */
    void setDefault(int size, boolean fromSheet) {
        // defaultHeight always records the given size. defaultSize changes, with a rebuild, only
        // for a non-negative size that differs when fromSheet is false.
        this.defaultHeight = size;
        if (!fromSheet && size >= 0 && size != this.defaultSize) {
            this.defaultSize = size;
            rebuild();
        }
    }

    /**
     * Hides (or shows) the lines first..last; hiding all lines makes hidden the default.
     */
    void setRange(int first, int last, boolean hidden) {
        // A whole-list range only changes the defaults; rebuild then applies defaultVisible to the
        // explicit runs.
        if (first == 0 && last >= this.last) {
            this.zeroHeight = hidden;
            this.defaultVisible = !hidden;
            rebuild();
            return;
        }
        for (int i = first; i <= last; ) {
            CellRun run = nodeAt(i);
            // Each run keeps everything but visibility; the range is clipped to last.
            int end = Math.min(run.getEnd(), last);
            applyRun(i, end, run.explicit, !hidden, run.size, run.style, run.level, run.hiddenFlag, run.flagged);
            i = end + 1;
        }
    }

    /**
     * A true z takes the default size from the sheet, for rows or columns; otherwise a
     * non-negative i becomes the size. The list is rebuilt only if the size or visibility changed.
     */
    void updateDefault(int i, boolean z) {
        boolean z2 = this.defaultVisible;
        int i2 = this.defaultSize;
        if (z) {
            this.defaultSize = this.isRow ? this.sheet.getDefaultRowHeight() : this.sheet.getDefaultColumnWidth();
        } else if (i >= 0) {
            this.defaultSize = i;
        }
        this.defaultVisible = z;
        if (z2 != this.defaultVisible || i2 != this.defaultSize) {
            rebuild();
        }
    }

    /**
     * Recomputes every start from the previous run's end, and maxLevel. Runs with hiddenFlag keep
     * it only where hasVisibleAbove holds at their start; the mark is cleared everywhere else.
     */
    void rebuild() {
        this.maxLevel = (byte) 0;
        this.cursor = this.head;
        this.cursor.start = 0;
        CellRun cellRun2 = this.head;
        int i = 0;
        boolean z2 = false;
        do {
            cellRun2.start = i;
            // Explicit runs take the default visibility; when that is false, their size is reset
            // to defaultSize.
            if (cellRun2.explicit && !(cellRun2.visible = this.defaultVisible)) {
                cellRun2.size = this.defaultSize;
            }
            i = cellRun2.end + 1;
            if (cellRun2.level > this.maxLevel) {
                this.maxLevel = cellRun2.level;
            }
            z2 |= cellRun2.hiddenFlag;
        } while ((cellRun2 = cellRun2.next) != null);
        if (z2) {
            for (CellRun cellRun4 = this.head; cellRun4 != null; cellRun4 = cellRun4.next) {
                if (cellRun4.hiddenFlag) {
                    int start = cellRun4.start;
                    if (!hasVisibleAbove(start)) {
                        applyRun(start, start, cellRun4.explicit, cellRun4.visible, cellRun4.size, cellRun4.style, cellRun4.level, false, cellRun4.flagged);
                        // applyRun may have split or merged runs, so the loop continues from the
                        // run now holding start.
                        cellRun4 = nodeAt(start);
                    }
                }
            }
        }
    }

    /**
     * i must lie within 0..last, because the walk steps through prev or next links until a run
     * contains i and relies on the runs covering that range without gaps.
     */
    public final CellRun nodeAt(int i) {
        if (i < this.cursor.getStart()) {
            do {
                this.cursor = this.cursor.prev;
            } while (i < this.cursor.getStart());
        } else if (i > this.cursor.getEnd()) {
            do {
                this.cursor = this.cursor.next;
            } while (i > this.cursor.getEnd());
        }
        return this.cursor;
    }

    /**
     * A flagged run reports 0 here, whatever size it stores.
     */
    int sizeAt(int i) {
        return nodeAt(i).getSize();
    }

    /**
     * For each run at level i, clears flagged and sets hiddenFlag where levelStatus gives 1 at the
     * run's group-side edge. Deeper runs get flagged and shallower runs lose hiddenFlag. The
     * layout is then rebuilt once.
     */
    void refreshLevel(int i) throws CellException {
        for (CellRun cellRun = this.head; cellRun != null; cellRun = cellRun.next) {
            if (cellRun.level == i) {
                cellRun.flagged = false;
                int index = this.reverse ? cellRun.end : cellRun.start;
                if (levelStatus(index) == 1) {
                    applyRun(index, index, cellRun.explicit, cellRun.visible, cellRun.size, cellRun.style, cellRun.level, true, cellRun.flagged);
                    cellRun = nodeAt(index);
                }
            } else {
                cellRun.flagged = cellRun.level > i;
                if (cellRun.level < i && cellRun.hiddenFlag) {
                    int index = this.reverse ? cellRun.end : cellRun.start;
                    applyRun(index, index, cellRun.explicit, cellRun.visible, cellRun.size, cellRun.style, cellRun.level, false, cellRun.flagged);
                    cellRun = nodeAt(index);
                }
            }
        }
        this.sheet.rebuildLayout(false, true);
    }

    /**
     * Sets hiddenFlag z at index i. It then walks outward, on the side reverse selects, through
     * the adjacent runs deeper than i's level and sets their flagged, returning the farthest index
     * reached.
     */
    int extendRun(int i, boolean z) throws CellException {
        CellRun cellRun = nodeAt(i);
        int i3 = cellRun.getLevel();
        int start = cellRun.getStart();
        if (!this.reverse) {
            CellRun cellRun2;
            // Without reverse, start moves back over the preceding deeper runs to the first index
            // of that group; it bounds the sheet range locked below.
            for (; start > 0; start = cellRun2.getStart()) {
                cellRun2 = nodeAt(start - 1);
                if (cellRun2.level <= i3) {
                    break;
                }
            }
            cellRun = nodeAt(i);
        }
        // The finally block unlocks with the same arguments, so the lock is released even when
        // applyRun or the layout rebuild throws.
        this.sheet.lockRange(!this.isRow, this.isRow, this.isRow ? 0 : start, this.isRow ? start : 0);
        try {
            applyRun(i, i, cellRun.explicit, cellRun.visible, cellRun.size, cellRun.style, cellRun.level, z, cellRun.flagged);
            CellRun nodeAt = nodeAt(i);
            boolean z2 = z;
            while (true) {
                int end = this.reverse ? nodeAt.getEnd() + 1 : nodeAt.getStart() - 1;
                if (end < 0 || end > this.last) {
                    break;
                }
                nodeAt = nodeAt(end);
                if (nodeAt.level <= i3) {
                    break;
                }
                // A direct child level takes z. A deeper run takes z combined with the hiddenFlag
                // of the run visited just before it.
                if (nodeAt.level == i3 + 1) {
                    nodeAt.flagged = z;
                    z2 = nodeAt.hiddenFlag | z;
                } else {
                    nodeAt.flagged = z2;
                    z2 = nodeAt.hiddenFlag | z;
                }
                i = this.reverse ? nodeAt.end : nodeAt.start;
            }
            this.sheet.rebuildLayout(false, true);
            return i;
        } finally {
            this.sheet.unlockRange(!this.isRow, this.isRow, this.isRow ? 0 : start, this.isRow ? start : 0);
        }
    }

    /**
     * True only when i is the run's start (or its end with reverse) and a flagged run appears
     * among the adjacent deeper runs on that side before a run of equal or lower level is reached.
     */
    boolean hasVisibleAbove(int i) {
        CellRun nodeAt = nodeAt(i);
        if (this.reverse) {
            if (nodeAt.end > i) {
                return false;
            }
            byte level = nodeAt.level;
            do {
                nodeAt = nodeAt.next;
                if (nodeAt == null || nodeAt.level <= level) {
                    return false;
                }
            } while (!nodeAt.flagged);
            return true;
        } else if (nodeAt.start < i) {
            return false;
        } else {
            byte level = nodeAt.level;
            do {
                nodeAt = nodeAt.prev;
                if (nodeAt == null || nodeAt.level <= level) {
                    return false;
                }
            } while (!nodeAt.flagged);
            return true;
        }
    }

    /**
     * Walks the list, checking the first and last index of each run, and sets hiddenFlag there to
     * match hasVisibleAbove for the new direction.
     */
    void setReverse(boolean z) {
        this.reverse = z;
        int i = 0;
        while (i <= this.last) {
            CellRun nodeAt = nodeAt(i);
            boolean hasVisibleAbove = hasVisibleAbove(i);
            if (nodeAt.hiddenFlag != hasVisibleAbove || (nodeAt.end > i && nodeAt.hiddenFlag != (hasVisibleAbove = hasVisibleAbove(i = nodeAt.end)))) {
                applyRun(i, i, nodeAt.explicit, nodeAt.visible, nodeAt.size, nodeAt.style, nodeAt.level, hasVisibleAbove, nodeAt.flagged);
                if (i == this.last) {
                    return;
                }
            }
            i++;
        }
    }

    /**
     * Returns 2 when the run has hiddenFlag. It returns 1 when i sits at the run's edge next to a
     * deeper run on the reverse side, else 0. Example: level 1 over 0..4 and level 0 over 5..9
     * give 1 at index 5 without reverse.
     */
    short levelStatus(int i) {
        CellRun nodeAt = nodeAt(i);
        if (nodeAt.hiddenFlag) {
            return 2;
        }
        if (this.reverse) {
            if (nodeAt.end > i || nodeAt.next == null || nodeAt.next.level <= nodeAt.level) {
                return 0;
            }
        } else if (nodeAt.start < i || nodeAt.prev == null || nodeAt.prev.level <= nodeAt.level) {
            return 0;
        }
        return 1;
    }

    int levelAt(int i) {
        return nodeAt(i).level;
    }

    /**
     * Returns the nearest index below i in a run that is not hidden, or -1. Example: visible 0..4
     * and hidden 5..7 make prevBoundary(8) return 4.
     */
    int prevBoundary(int i) {
        if (i == 0) {
            return -1;
        }
        int i2 = i - 1;
        CellRun nodeAt = nodeAt(i2);
        while (nodeAt.isHidden()) {
            nodeAt = nodeAt.prev;
            if (nodeAt == null) {
                return -1;
            }
        }
        return i2 >= nodeAt.end ? nodeAt.end : i2;
    }

    /**
     * Mirror of prevBoundary, returning last + 1 when no shown index follows i.
     */
    int nextBoundary(int i) {
        if (i == this.last) {
            return i + 1;
        }
        int i2 = i + 1;
        CellRun nodeAt = nodeAt(i2);
        while (nodeAt.isHidden()) {
            nodeAt = nodeAt.next;
            if (nodeAt == null) {
                return this.last + 1;
            }
        }
        return i2 <= nodeAt.start ? nodeAt.start : i2;
    }

    /**
     * True only when every run's style has builtIn set.
     */
    boolean allStyleMatch(Workbook workbook) {
        for (CellRun cellRun = this.head; cellRun != null; cellRun = cellRun.next) {
            if (!cellRun.getStyle().builtIn) {
                return false;
            }
        }
        return true;
    }

    /**
     * Iterates runs after resetCursor. It returns false at the tail and leaves the cursor there.
     */
    boolean stepNext() {
        if (this.cursor.next == null) {
            return false;
        }
        this.cursor = this.cursor.next;
        return true;
    }

    int getDefaultSize() {
        return this.defaultSize;
    }

    short getDefaultLevel() {
        return this.defaultLevel;
    }

    void setDefaultLevel(int i) {
        this.defaultLevel = (short) i;
    }

    CellRun getHead() {
        return this.head;
    }

    /**
     * The number of indexes the list covers: 0..last.
     */
    public int getCount() {
        return this.last + 1;
    }

    /**
     * Sets whether the entries without a run of their own are shown.
     */
    void setVisible(boolean z) {
        this.defaultVisible = z;
        for (int i = 0; i <= this.last; ) {
            CellRun nodeAt = nodeAt(i);
            int end = nodeAt.getEnd();
            CellRun cellRun = (CellRun) nodeAt.clone();
            cellRun.configure(cellRun.size, cellRun.explicit, z);
            applyNode(i, end, cellRun);
            i = end + 1;
        }
        rebuild();
    }

    /**
     * Sets the size and the flags of entry i. The flags are those of a BIFF column record: bit 0
     * hides the entry, bits 8-10 hold its outline level and bit 12 marks it collapsed. A size below
     * 0 keeps the entry's size; explicit marks the size as set by the user.
     */
    void setAttributes(int i, int size, int flags, boolean explicit) {
        CellRun nodeAt = nodeAt(i);
        // Example: flags 0x0201 hides the entry and gives level 2, with flagged clear. The entry's
        // style and hiddenFlag are kept.
        applyRun(i, i, explicit, (flags & 0x0001) == 0, size, nodeAt.style, (flags >> 8) & 7,
                nodeAt.hiddenFlag, (flags & 0x1000) != 0);
        rebuild();
    }

    void resetCursor() {
        this.cursor = this.head;
    }

    /**
     * The number of fraction units in one index, as used by lengthUpTo and seekTo.
     */
    private double unitScale() {
        return this.isRow ? 1024.0d : 256.0d;
    }

    private double sheetScale() {
        return this.isRow ? (double) this.sheet.verticalDpi : this.sheet.horizontalDpi;
    }

    /**
     * Column sizes, and row sizes when usesTwipWidths holds, are divided by 1440 and multiplied by
     * the dpi; other row sizes are divided by 256 and multiplied by rowUnitSize.
     */
    private long convertLength(long j) {
        if (this.isRow) {
            if (this.sheet.workbook.usesTwipWidths()) {
                return (long) ((((double) j) / 1440.0d) * ((double) this.sheet.verticalDpi));
            }
            return (long) ((((double) j) / 256.0d) * ((double) this.sheet.rowUnitSize));
        }
        return (long) ((((double) j) / 1440.0d) * ((double) this.sheet.horizontalDpi));
    }

    /**
     * Adds the converted length of every index before i, plus i2/unitScale of index i, rounded.
     * Example: columns of converted length 96 give 3 × 96 + 96 × 128/256 = 336 for lengthUpTo(3,
     * 128).
     */
    public long lengthUpTo(int i, int i2) {
        long j = 0;
        CellRun cellRun = this.head;
        while (cellRun != null) {
            long convertLength = convertLength((long) cellRun.getSize());
            if (i > cellRun.end) {
                j += convertLength * ((cellRun.end - cellRun.start) + 1);
                cellRun = cellRun.next;
                continue;
            }
            assert i >= cellRun.start : "Why isn't " + i + " >= " + cellRun.start + " ???";
            j = j + convertLength * (i - cellRun.start) + (long) (((double) convertLength) * i2 / unitScale() + 0.5d);
            break;
        }
        return j;
    }

    /**
     * Scales the length back by 1440 over the dpi and rounds; 336 at 96 dpi gives 5040.
     */
    public long pixelsUpTo(int i, int i2) {
        return (long) (lengthUpTo(i, i2) / sheetScale() * 1440.0d + 0.5d);
    }

    /**
     * Inverse of lengthUpTo: with columns of converted length 96, seekTo(336) sets position 3 and
     * subPosition 128. A length past the last run leaves both fields unchanged.
     */
    public void seekTo(long j) {
        long j2 = 0;
        for (CellRun cellRun = this.head; cellRun != null; cellRun = cellRun.next) {
            long convertLength = convertLength((long) cellRun.getSize());
            long j3 = (((long) ((cellRun.end - cellRun.start) + 1)) * convertLength) + j2;
            if (j3 == j) {
                this.position = cellRun.end + 1;
                this.subPosition = 0;
                return;
            } else if (j3 > j) {
                int i = (int) ((j - j2) / convertLength);
                this.position = cellRun.start + i;
                this.subPosition = (short) (int) ((j - (j2 + convertLength * i)) * unitScale() / convertLength + 0.5d);
                return;
            } else {
                j2 = j3;
            }
        }
    }

    /**
     * Undoes the pixelsUpTo scaling before seeking.
     */
    public void seekPixels(long j) {
        seekTo((long) (j / 1440.0d * sheetScale() + 0.5d));
    }

    /**
     * Rebuilds this list from the other's defaults and copies only size, explicit and visibility
     * run by run; explicit runs take this list's default size.
     */
    void copyFrom(RunList runList) {
        clear();
        init(runList.last, runList.defaultSize, runList.defaultLevel, runList.defaultVisible);
        CellRun cellRun = runList.head;
        while (true) {
            CellRun cellRun2 = cellRun;
            if (cellRun2 != null) {
                setSizeRange(cellRun2.start, cellRun2.end, cellRun2.explicit ? this.defaultSize : cellRun2.size, cellRun2.explicit, cellRun2.visible);
                cellRun = cellRun2.next;
            } else {
                return;
            }
        }
    }
}
