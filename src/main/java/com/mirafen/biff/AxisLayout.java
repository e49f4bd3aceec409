/*
 * Lays out one axis of a sheet pane. It turns the per-index pixel lengths from the painter's size
 * model into a pool of pixel spans: the heading band comes first, then the frozen lines, then the
 * scrolling lines starting from the anchor. It then answers pixel-to-index and index-to-pixel
 * queries against that pool. Setters such as setTargetIndex, requestIndex and setFrozen only mark
 * the layout dirty, and layout or relayoutIfDirty rebuilds the spans. After each rebuild,
 * publishLayout copies the bands into the fields the painter and tools read. The locate and
 * measure calls leave their results in scratch arrays, so each call overwrites the previous
 * result.
 */
package com.mirafen.biff;

/**
 * Per-axis virtual layout manager for {@link SheetPainter}.
 */
public class AxisLayout {
    /**
     * The last line wholly in view. It is updated on every step of relayout, but is left unchanged
     * when a line overflows the viewport, so last() returns it.
     */
    int currentIndex;

    /**
     * Lowest index the scrolling lines may start at; getMinStart raises it past the frozen lines
     * and caps it at limit.
     */
    int minStart;

    /**
     * Highest index relayout lays out; init sets it to maxIndex.
     */
    int limit;

    int maxIndex;

    /**
     * Slot in spans of the first scrolling line; slots below it hold the frozen lines.
     */
    int cursorSpan;

    /**
     * First pixel of the heading band, just after the room for outline buttons.
     */
    int startPixel;

    /**
     * The pane's first pixel, which relayout copies from baseOffset.
     */
    int origin;

    /**
     * origin plus the outline band when one is shown.
     */
    int basePixel;

    /**
     * Index relayout starts the scrolling lines from. After a forward request, it is the index
     * that must end up as the last line.
     */
    int targetIndex;

    /**
     * Pixels in the pane (viewEnd + 1); relayout stops adding spans once a span reaches it.
     */
    int viewportSize;

    int frozenStart;

    int frozenCount;

    int baseOffset;

    int lastSpanIndex;

    /**
     * Outline levels plus one, or 0 when there are none; published as outlineLevels.
     */
    int targetArray;

    /**
     * Pixel band written by computeSelection and read through measureVisible.
     */
    int selectionStart;

    int selectionEnd;

    /**
     * Pool grown by spanAt; only the first visibleCount slots hold the current layout.
     */
    AxisLine[] spans;

    int visibleCount;

    boolean horizontal;

    /**
     * When set, getMinStart ignores the frozen lines, relayout leaves the view alone and stops at
     * the first group break.
     */
    boolean collapsed;

    /**
     * startDirty relays out from targetIndex; endDirty first moves targetIndex back so the
     * requested index ends the viewport.
     */
    boolean startDirty;

    boolean endDirty;

    boolean allVisible;

    boolean frozen;

    boolean initialized;

    /**
     * Result slots of locate and locateAt, read back by getIndex and getOffsetValue.
     */
    private int[] indexOut = new int[1];

    private short[] offsetOut = new short[1];

    /**
     * Reused by computeSelection so fillRange needs no allocation.
     */
    private CellRange rangeScratch = new CellRange();

    /**
     * Written by computeBounds, read by getBoundsMin and getBoundsMax.
     */
    private long[] bounds = new long[2];

    private int[] auxIndexOut = new int[1];

    private short[] auxOffsetOut = new short[1];

    private long[] auxBounds = new long[2];

    /**
     * Last pixel of the heading band; the frozen spans start right after it.
     */
    int scrollEdge;

    /**
     * Last pixel before the scrolling lines, that is the end of the frozen band, or of the heading
     * band when no lines are frozen.
     */
    int endPixel;

    /**
     * End of the last span, or scrollEdge when nothing is laid out.
     */
    int lastPixel;

    SheetPainter sheet;

    /**
     * Created on first use by computeScrollDelta and reused; holds the layout as it was before the
     * rebuild.
     */
    AxisLayout snapshot;

    /**
     * Mutable holder for the first scrolling index, kept as an object so that a constructor can
     * take it from outside.
     */
    static class Anchor {
        private int position;

        int getPosition() {
            return this.position;
        }

        void setPosition(int position) {
            this.position = position;
        }
    }

    final Anchor anchor;

    /**
     * Maps a pixel position to an index and a scaled offset inside it; read them back with
     * {@link #getIndex()} and {@link #getOffsetValue()}.
     */
    public void locate(long pixel) {
        // A scale of 0 selects the default units per item.
        this.resolvePosition(pixel, this.indexOut, this.offsetOut, (short) 0);
    }

    /**
     * Like {@link #locate(long)}, but with {@code scale} offset units per item instead of the default.
     */
    public void locateAt(long pixel, short scale) {
        this.resolvePosition(pixel, this.indexOut, this.offsetOut, scale);
    }

    void computeBounds(int first, int last, boolean primary) {
        this.computePixelBounds(first, last, this.bounds, primary);
    }

    /**
     * Copies the anchor's value into this layout's own anchor, so the two layouts do not share it.
     * Selection, origin, basePixel, targetArray, allVisible and the published fields are not
     * copied.
     */
    void copyFrom(AxisLayout other) {
        this.startPixel = other.startPixel;
        this.scrollEdge = other.scrollEdge;
        this.endPixel = other.endPixel;
        this.lastPixel = other.lastPixel;
        this.baseOffset = other.baseOffset;
        this.viewportSize = other.viewportSize;
        this.frozenStart = other.frozenStart;
        this.frozenCount = other.frozenCount;
        this.cursorSpan = other.cursorSpan;
        this.anchor.setPosition(other.anchor.getPosition());
        this.lastSpanIndex = other.lastSpanIndex;
        this.targetIndex = other.targetIndex;
        this.visibleCount = other.visibleCount;
        this.maxIndex = other.maxIndex;
        this.currentIndex = other.currentIndex;
        this.minStart = other.minStart;
        this.limit = other.limit;
        this.sheet = other.sheet;
        // Spans are copied by value into this pool, growing it as needed, so the source pool is
        // left untouched.
        this.copySpans(other.spans, other.visibleCount);
        this.horizontal = other.horizontal;
        this.startDirty = other.startDirty;
        this.endDirty = other.endDirty;
        this.collapsed = other.collapsed;
        this.frozen = other.frozen;
    }

    void copySpans(AxisLine[] source, int count) {
        // Counting down means the first spanAt call asks for the highest slot, so the pool grows
        // at most once.
        while (count-- > 0) {
            this.spanAt(count).copyFrom(source[count]);
        }
    }

    int findSelectable(int from, int to) {
        return this.findNearestMatch(from, to, true);
    }

    int findNearest(int from, int to) {
        return this.findNearestMatch(from, to, false);
    }

    int findNearestMatch(int from, int to, boolean requireExtent) {
        int lowest = this.getMinStart();
        byte step = (byte) (to >= from ? 1 : -1);

        if (from < lowest) {
            from = lowest;
        } else if (from > this.limit) {
            from = this.limit;
        }

        int index = to;
        LayoutMetrics metrics = this.getSizeModel();

        while (true) {
            if (index < lowest) {
                // In this branch, without requireExtent, the lowest start itself is returned at
                // once.
                for (index = lowest; index < from; index = metrics.getNeighborIndex(index, true)) {
                    if (this.hasExtent(index) || !requireExtent) {
                        return index;
                    }
                }

                return from;
            }

            if (index > this.limit) {
                for (index = this.limit; index > from; index = metrics.getNeighborIndex(index, false)) {
                    if (this.hasExtent(index)) {
                        return index;
                    }
                }

                return from;
            }

            if (this.hasExtent(index) || (index == from || index == 0) && !requireExtent) {
                return index;
            }

            index = metrics.getNeighborIndex(index, step > 0);
        }
    }

    int getAnchorIndex() {
        // Once layout has put a span at cursorSpan, that span's index wins over the raw anchor
        // value.
        return this.visibleCount <= this.cursorSpan ? this.anchor.getPosition() : this.spans[this.cursorSpan].index;
    }

    int getAnchorPosition() {
        return this.anchor.getPosition();
    }

    int getCurrentIndex() {
        return this.currentIndex;
    }

    int getLastSpanIndex() {
        return this.lastSpanIndex;
    }

    int getLimit() {
        return this.limit;
    }

    int getMinStart() {
        // Example: minStart 0, frozenStart 0, frozenCount 3 gives 3, then capped at limit.
        int start = this.minStart;
        if (!this.isCollapsed() && this.frozenCount != 0 && start < this.frozenStart + this.frozenCount) {
            start = this.frozenStart + this.frozenCount;
        }

        if (start > this.limit) {
            start = this.limit;
        }

        return start;
    }

    Section getMetrics() {
        this.getDataModel();
        HeaderFooter headerFooter = this.getDataModel().headerFooter;
        // Supplies the Section whose nextBreak gives the group breaks in relayout.
        return this.horizontal ? headerFooter.headerSection : headerFooter.footerSection;
    }

    /**
     * Walks from the anchor index, whose span starts just after endPixel, backwards until the item starts
     * at or before the pixel, then forwards until the pixel lies inside it. The offset is rounded
     * to units per item, 256 for columns and 1024 for rows by default.
     */
    void resolvePosition(long pixel, int[] indexResult, short[] offsetResult, short scale) {
        // endPixel + 1 is where the anchor's span starts. Example: endPixel 19, anchor 10, all
        // lengths 20, pixel 55, default 256 units: start 20, 20+20 <= 55 so move to index 11 at
        // 40; 60 > 55 stops; offset = 256*(55-40)/20 + 0.5 = 192.5, giving 192.
        int index = this.anchor.getPosition();
        LayoutMetrics metrics = this.getSizeModel();
        int length = metrics.getPixelLength(index);
        int start = this.endPixel + 1;
        double units;
        if (scale != 0) {
            units = (double) scale;
        } else {
            units = this.horizontal ? 256.0D : 1024.0D;
        }

        // Hidden lines add 0, so the walk passes over them. Reaching index 0 returns offset 0 for
        // any pixel before it.
        while ((long) start > pixel) {
            if (index == 0) {
                indexResult[0] = index;
                offsetResult[0] = (short) 0;
                return;
            }

            --index;
            length = metrics.getPixelLength(index);
            start -= length;
        }

        // Past maxIndex the result is the last item with a full offset of units.
        while (start + length <= pixel) {
            if (index == this.maxIndex) {
                indexResult[0] = index;
                offsetResult[0] = (short) (int) units;
                return;
            }

            start += length;
            ++index;
            length = metrics.getPixelLength(index);
        }

        indexResult[0] = index;
        offsetResult[0] = (short) (int) (units * ((double) pixel - (double) start) / (double) length + 0.5D);
    }

    public final short getOffsetValue() {
        return this.offsetOut[0];
    }

    public final int getIndex() {
        return this.indexOut[0];
    }

    /** the line at the pixel, frozen lines included; with clamp the line before or after the spans */
    boolean findSpanAt(int pixel, Cell2 cell, boolean clamp) {
        // Scans every laid-out span, frozen ones included. With clamp, a miss at or before
        // endPixel gives the index before the anchor (at least 0); any other miss gives the one
        // after lastSpanIndex (at most limit).
        int index = 0;
        boolean found = false;

        for (int span = 0; span != this.visibleCount; ++span) {
            if (pixel >= this.spans[span].start && pixel <= this.spans[span].end) {
                found = true;
                index = this.spans[span].index;
                break;
            }
        }

        if (!found && clamp) {
            found = true;
            if (pixel <= this.endPixel) {
                if ((index = this.anchor.getPosition() - 1) < 0) {
                    index = 0;
                }
            } else if ((index = this.lastSpanIndex + 1) > this.limit) {
                index = this.limit;
            }
        }

        if (found) {
            if (this.horizontal) {
                cell.row = index;
            } else {
                cell.col = index;
            }
        }

        return found;
    }

    /**
     * primary measures against the scrolling spans, starting at endPixel + 1; otherwise against
     * the frozen spans, starting at scrollEdge + 1. Indexes before the laid-out ones are summed
     * backward from that start, and indexes after them forward from the tail. So the results may
     * lie before the pane or past its end.
     */
    void computePixelBounds(int first, int last, long[] result, boolean primary) {
        long end = 0L;
        long start = 0L;
        boolean endKnown = false;
        LayoutMetrics metrics = this.getSizeModel();
        int firstPixel = this.endPixel + 1;
        int tailPixel = this.lastPixel;
        int span = this.cursorSpan;
        int lastSpan = this.visibleCount - 1;
        int firstIndex = this.anchor.getPosition();
        int lastIndex = this.lastSpanIndex;
        if (!primary) {
            firstPixel = this.scrollEdge + 1;
            tailPixel = this.endPixel;
            span = 0;
            lastSpan = this.cursorSpan - 1;
            firstIndex = this.frozenStart;
            // With no frozen spans (lastSpan -1) the range collapses to frozenStart.
            lastIndex = lastSpan < 0 ? firstIndex : this.spans[lastSpan].index;
        }

        if (first < firstIndex) {
            start = firstPixel;
            int index = firstIndex - 1;
            int runStart;
            if (index >= last) {
                // walk back over runs of equal size, jumping to the bound once the total underflows
                for (; index > last; index = (start >= -1073741823L ? runStart : last) - 1) {
                    runStart = metrics.getDisplaySize(index).getStart();
                    if (runStart < last + 1) {
                        runStart = last + 1;
                    }

                    start -= (long) metrics.getPixelLength(index) * (long) (index - runStart + 1);
                }

                end = start - 1L;
                endKnown = true;
            }

            for (; index >= first; index = (start >= -1073741823L ? runStart : first) - 1) {
                runStart = metrics.getDisplaySize(index).getStart();
                if (runStart < first) {
                    runStart = first;
                }

                start -= (long) metrics.getPixelLength(index) * (long) (index - runStart + 1);
            }
        } else if (first <= lastIndex) {
            // Moves to the first span whose index is at least first, so leading hidden lines are
            // skipped.
            while (first > this.spans[span].index) {
                ++span;
            }

            start = (long) this.spans[span].start;
        }

        if (!endKnown) {
            if (last <= lastIndex) {
                while (span < lastSpan && last >= this.spans[span + 1].index) {
                    ++span;
                }

                // When last is a hidden line in a gap, end is the pixel just before the next shown
                // span.
                if (last < this.spans[span].index) {
                    end = (long) (this.spans[span].start - 1);
                } else {
                    end = (long) this.spans[span].end;
                }
            } else {
                // Indexes past the last laid-out one are summed forward from tailPixel.
                end = (long) tailPixel;
                int index = lastIndex + 1;

                int runEnd;
                // When the range starts past the laid-out lines too, its start comes from this
                // walk.
                if (index <= first) {
                    // walk forward over runs of equal size, jumping to the bound once the total overflows
                    for (; index < first; index = (end <= 1048575L ? runEnd : first) + 1) {
                        runEnd = metrics.getDisplaySize(index).getEnd();
                        if (runEnd > first - 1) {
                            runEnd = first - 1;
                        }

                        end += (long) metrics.getPixelLength(index) * (long) (runEnd - index + 1);
                    }

                    start = end + 1L;
                }

                for (; index <= last; index = (end <= 1048575L ? runEnd : last) + 1) {
                    runEnd = metrics.getDisplaySize(index).getEnd();
                    if (runEnd > last) {
                        runEnd = last;
                    }

                    end += (long) metrics.getPixelLength(index) * (long) (runEnd - index + 1);
                }
            }
        }

        result[0] = start;
        result[1] = end;
    }

    final long getBoundsMin() {
        return this.bounds[0];
    }

    final long getBoundsMax() {
        return this.bounds[1];
    }

    boolean computeSelection(int first, int last, boolean primary) {
        // The whole axis always covers 0 to lastPixel - 1, with no span lookups.
        if (first == 0 && last == this.maxIndex) {
            this.selectionStart = 0;
            this.selectionEnd = this.lastPixel - 1;
        } else {
            if (!this.fillRange(this.rangeScratch, first, last, primary)) {
                return false;
            }

            // The range overlaps the laid-out indexes. Each edge is either moved one pixel inside
            // the matching span or set just outside the band, when the range extends past that
            // side.
            if (first <= this.rangeScratch.startY && last >= this.rangeScratch.startX) {
                int span = this.rangeScratch.maxX;
                if (first < this.rangeScratch.startX) {
                    this.selectionStart = this.rangeScratch.minX - 2;
                } else {
                    while (first > this.spans[span].index) {
                        ++span;
                    }

                    this.selectionStart = this.spans[span].start + 1;
                }

                if (last > this.rangeScratch.startY) {
                    // Past the band end, the edge is 2 pixels beyond it when the band reaches the
                    // viewport, else 1 before it.
                    this.selectionEnd = this.rangeScratch.minY + (this.rangeScratch.minY >= this.viewportSize ? 2 : -1);
                } else {
                    while (last > this.spans[span].index) {
                        ++span;
                    }

                    if (last < this.spans[span].index) {
                        --span;
                    }

                    this.selectionEnd = this.spans[span].end - 1;
                }
            } else if (last == this.rangeScratch.startX - 1) {
                this.selectionStart = this.selectionEnd = this.rangeScratch.minX - 2;
            } else {
                // The remaining accepted case is a range just after the lines, for example 21..25
                // against 10..20, so both edges collapse to minY + 2.
                this.selectionStart = this.selectionEnd = this.rangeScratch.minY + 2;
            }
        }

        return true;
    }

    Sheet2 getDataModel() {
        return this.sheet.sheet;
    }

    LayoutMetrics getSizeModel() {
        return this.horizontal ? this.sheet.columnMetrics : this.sheet.rowMetrics;
    }

    /**
     * Reuses CellRange fields. maxX..maxY are span slots, startX..startY their first and last
     * indexes, and minX..minY the pixel band. A range is accepted when it overlaps the indexes or
     * touches them within one.
     */
    boolean fillRange(CellRange range, int first, int last, boolean primary) {
        if (primary) {
            range.maxX = this.cursorSpan;
            range.maxY = this.visibleCount - 1;
            // The assignments run only after maxX <= maxY passes, so an empty band returns false
            // before spans is read.
            if (range.maxX <= range.maxY && first - 1 <= (range.startY = this.spans[range.maxY].index) && last + 1 >= (range.startX = this.spans[this.cursorSpan].index)) {
                range.minX = this.endPixel + 1;
                range.minY = this.lastPixel;
            } else {
                return false;
            }
        } else {
            range.maxX = 0;
            range.maxY = this.cursorSpan - 1;
            // With no frozen spans maxY is -1, so the slot check stops before spans[-1] is read.
            if (range.maxX <= range.maxY && first - 1 <= (range.startY = this.spans[range.maxY].index) && last + 1 >= (range.startX = this.spans[0].index)) {
                range.minX = this.scrollEdge + 1;
                range.minY = this.endPixel;
            } else {
                return false;
            }
        }

        return true;
    }

    void refresh() {
        // An already dirty layout keeps its pending target; otherwise it is rebuilt from the
        // current anchor.
        if (!this.isDirty()) {
            this.setTargetIndex(this.anchor.getPosition());
        }
    }

    boolean isCollapsed() {
        return this.collapsed;
    }

    boolean hasExtent(int index) {
        return this.getSizeModel().getPixelLength(index) != 0;
    }

    /**
     * The size of the heading band: the one set on the View (Options) while the headings show,
     * else the automatic one.
     */
    private int headingSize(int automatic) {
        // -1 means no set size, which happens with no view or in print layout.
        int set = this.sheet.view == null || this.sheet.isPrintLayout() ? -1
            : this.horizontal ? this.sheet.view.headingHeight : this.sheet.view.headingWidth;
        // An automatic size of 0 stays 0 whatever is set. Example: automatic 20, set 30 gives 30;
        // set -1 gives 20.
        return automatic == 0 || set < 0 ? automatic : set;
    }

    void relayoutIfDirty() {
        if (this.isDirty()) {
            this.relayout();
        }
    }

    /**
     * Builds the layout in order: the outline band, then the heading band, then the frozen spans,
     * then an optional backward pass for a forward request. After that come the scrolling spans,
     * the per-span outline levels, and publishLayout. Each step starts from the pixel where the
     * previous one ended.
     */
    void relayout() {
        this.targetArray = 0;
        this.origin = this.baseOffset;
        this.basePixel = this.baseOffset;
        LayoutMetrics metrics = this.getSizeModel();
        RunList otherRuns = null;
        if (!this.isCollapsed() && this.sheet.view != null) {
            this.sheet.view.invalidateView();
            if (this.sheet.view.getCurrentProps().isActiveCellBlocked()) {
                Sheet2 model = this.getDataModel();
                RunList runs;
                byte flag;
                if (this.horizontal) {
                    runs = model.horizontalRuns;
                    otherRuns = model.verticalRuns;
                    flag = 1;
                } else {
                    runs = model.verticalRuns;
                    otherRuns = model.horizontalRuns;
                    flag = 2;
                }

                // Example: maxLevel 2 gives 3 levels, and when the sheet flag bit for this axis is
                // set, basePixel grows by 4 + 13*3 = 43.
                this.targetArray = runs.maxLevel;
                if (this.targetArray > 0) {
                    this.targetArray += 1;
                    if ((this.sheet.sheetIndex & flag) != 0) {
                        this.basePixel += 4 + 13 * this.targetArray;
                    }
                }

                // Runs from the other axis are kept only when they have levels; they fill each
                // span's level and buttonState at the end.
                if (otherRuns.maxLevel == 0) {
                    otherRuns = null;
                }
            }
        }

        this.startPixel = this.basePixel;
        // Example: basePixel 0 and heading size 20 make endPixel and scrollEdge 19.
        this.endPixel = this.basePixel + this.headingSize(metrics.getPixelSize()) - 1;
        this.scrollEdge = this.endPixel;
        this.visibleCount = 0;
        int lowest = this.getMinStart();
        if (this.targetIndex < lowest) {
            this.targetIndex = lowest;
        }

        // Frozen lines are laid out only up to just before targetIndex; hidden ones are skipped.
        // Each line adds its length to endPixel, so endPixel ends at the frozen band's last pixel.
        if (this.frozenCount != 0) {
            int frozenEnd = this.frozenStart + this.frozenCount - 1;
            if (this.targetIndex <= frozenEnd) {
                frozenEnd = this.targetIndex - 1;
            }

            int pixel = this.scrollEdge + 1;

            for (int index = this.frozenStart; index <= frozenEnd; ++index) {
                int length = metrics.getPixelLength(index);
                if (length != 0) {
                    AxisLine span = this.spanAt(this.visibleCount);
                    span.start = pixel;
                    span.end = pixel + length - 1;
                    this.lastSpanIndex = index;
                    span.index = index;
                    span.pageBreak = false;
                    this.endPixel += length;
                    ++this.visibleCount;
                    pixel += length;
                    if (pixel >= this.viewportSize) {
                        break;
                    }
                }
            }

            if (this.visibleCount != 0) {
                // The last frozen span is flagged pageBreak as the edge between frozen and
                // scrolling lines.
                this.spanAt(this.visibleCount - 1).pageBreak = true;
            }
        }

        this.cursorSpan = this.visibleCount;

        // scrolling forward: find the first index from which the target still fits into the viewport
        boolean scrollForward = this.endDirty;
        while (scrollForward) {
            scrollForward = false;
            int pixel = this.endPixel + 1;
            int index = this.findNearest(this.getCurrentIndex(), this.targetIndex);

            int firstFit = index;
            int fitCount = 0;
            int previous;
            do {
                int length = metrics.getPixelLength(index);
                if (length != 0) {
                    if ((pixel += length) > this.viewportSize) {
                        break;
                    }

                    firstFit = index;
                    ++fitCount;
                }

                previous = index--;
            } while (previous > lowest);

            this.endDirty = scrollForward;
            if (!scrollForward) {
                this.targetIndex = firstFit;
                this.startDirty = true;
                break;
            }
        }

        boolean repeat;
        int count;
        do {
            repeat = false;
            Section section = this.getMetrics();
            int pixel = this.endPixel + 1;
            int index = this.findNearest(this.anchor.getPosition(), this.targetIndex);
            count = this.visibleCount;
            this.currentIndex = index;
            this.lastSpanIndex = index;
            this.anchor.setPosition(index);
            // With allVisible there is no break; otherwise the next break after index, masked to
            // its low 21 bits.
            int groupEnd = this.allVisible ? Section.NO_BREAK : section.nextBreak(index + 1) & 2097151;
            boolean groupEnds = false;

            while (true) {
                int length = metrics.getPixelLength(index);
                // The flag is held until the next shown line, so a group ending on hidden lines
                // still marks a span.
                if (groupEnd == index + 1 && !this.collapsed) {
                    groupEnds = true;
                }

                if (length != 0) {
                    AxisLine span = this.spanAt(count);
                    span.start = pixel;
                    span.end = pixel + length - 1;
                    this.lastSpanIndex = index;
                    span.index = index;
                    span.pageBreak = groupEnds;
                    groupEnds = false;
                    ++count;
                    pixel += length;
                    // An exact fit keeps this index as the last whole line. An overflow leaves
                    // currentIndex at the previous line, and in frozen mode drops the partial span
                    // when another scrolling span remains.
                    if (pixel >= this.viewportSize) {
                        if (pixel == this.viewportSize) {
                            this.currentIndex = index;
                        } else if (this.frozen && count > this.cursorSpan + 1) {
                            --count;
                            this.lastSpanIndex = this.spanAt(count - 1).index;
                        }
                        break;
                    }
                } else {
                    // A hidden run is skipped in one jump. It is capped at limit - 1 so the line
                    // at limit is still examined.
                    int runEnd = metrics.getDisplaySize(index).getEnd();
                    if (runEnd >= this.limit) {
                        runEnd = this.limit - 1;
                    }

                    if (runEnd > index) {
                        index = runEnd;
                        if (runEnd >= groupEnd) {
                            groupEnds = true;
                        }
                    }
                }

                this.currentIndex = index;
                ++index;
                // Passing limit marks the last scrolling span as a break, except when collapsed.
                if (index - 1 >= this.limit) {
                    if (!this.collapsed && count > this.cursorSpan) {
                        this.spanAt(count - 1).pageBreak = true;
                    }
                    break;
                }

                if (index >= groupEnd) {
                    if (this.collapsed) {
                        break;
                    }

                    groupEnd = section.nextBreak(index + 1) & 2097151;
                }
            }
        } while (repeat);

        this.startDirty = false;
        this.visibleCount = count;
        // Nothing laid out leaves lastPixel at the heading edge.
        this.lastPixel = this.visibleCount == 0 ? this.scrollEdge : this.spanAt(this.visibleCount - 1).end;
        if (!this.isCollapsed() && this.sheet.view != null) {
            this.sheet.view.needsRecalc = true;
            this.sheet.view.setPaneDirty(false);
        }

        this.sheet.markPending();
        // The index array is reallocated only when the span count changes; publishLayout exposes
        // the same array as indices.
        if (this.indexes.length != count) {
            this.indexes = new int[count];
        }

        while (count-- > 0) {
            this.indexes[count] = this.spans[count].index;
            if (otherRuns != null) {
                this.spans[count].level = otherRuns.levelAt(this.indexes[count]);
                this.spans[count].buttonState = otherRuns.levelStatus(this.indexes[count]);
            }
        }
        this.publishLayout();
    }

    void setTargetIndex(int index) {
        this.targetIndex = index;
        this.startDirty = true;
    }

    int findSpanStart(int pixel, int delta) {
        int span = this.visibleCount;

        do {
            if (span-- <= 0) {
                return pixel;
            }
        } while (this.spans[span].start > pixel);

        return this.spans[Math.min(Math.max(span + delta, 0), this.visibleCount - 1)].start;
    }

    boolean isDirty() {
        return this.startDirty || this.endDirty;
    }

    /**
     * Saves the old layout in snapshot and relays out, then measures the shift when the old and
     * new index ranges overlap. delta[0] is written only in those cases. range gets the pixels to
     * repaint, from the first scrolling pixel to 2 past the larger lastPixel, capped at
     * viewportSize.
     */
    boolean computeScrollDelta(int[] delta, int[] range) {
        if (this.snapshot == null) {
            this.snapshot = new AxisLayout();
        }
        this.snapshot.copyFrom(this);

        this.relayout();

        boolean scrolled = false;
        if (this.snapshot.anchor.getPosition() <= this.currentIndex && this.snapshot.getCurrentIndex() >= this.anchor.getPosition()) {
            if (this.anchor.getPosition() < this.snapshot.anchor.getPosition()) {
                int span = this.cursorSpan;

                while (this.spans[span].index < this.snapshot.anchor.getPosition()) {
                    ++span;
                }

                if (span > this.cursorSpan) {
                    delta[0] = this.spans[span - 1].end - this.endPixel;
                }

                scrolled = true;
            } else if (this.anchor.getPosition() > this.snapshot.anchor.getPosition()) {
                int span = this.visibleCount - 1;

                while (this.spans[span].index > this.snapshot.lastSpanIndex) {
                    --span;
                }

                // Negative when the lines moved up: where the old last line now ends minus where
                // it ended before.
                delta[0] = this.spans[span].end - this.snapshot.spans[this.snapshot.visibleCount - 1].end;
                scrolled = true;
            }
        }

        range[0] = this.endPixel + 1;
        range[1] = (this.lastPixel <= this.snapshot.lastPixel ? this.snapshot.lastPixel : this.lastPixel) + 2;
        if (range[1] > this.viewportSize) {
            range[1] = this.viewportSize;
        }

        return scrolled;
    }

    void setFrozen(int start, int count) {
        // Dropping all frozen lines scrolls back to the old frozen start so they show again as
        // scrolling lines.
        if (this.frozenCount > 0 && count == 0) {
            this.setTargetIndex(this.frozenStart);
        }

        this.frozenStart = start;
        this.frozenCount = count;
        this.refresh();
    }

    void setLimit(int limit) {
        this.limit = limit;
        this.refresh();
    }

    void setMinStart(int start) {
        this.minStart = start;
        this.refresh();
    }

    boolean requestIndex(int index) {
        // An index before the anchor starts the layout there. One past the last whole line makes
        // the forward pass bring it in at the end. Anything between returns false and changes
        // nothing.
        if (index < this.anchor.getPosition()) {
            this.startDirty = true;
            this.targetIndex = index;
            return true;
        } else if (index > this.getCurrentIndex()) {
            this.endDirty = true;
            this.targetIndex = index;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Grows the pool to at least 12, then by half, and always to slot + 1. New slots get fresh
     * AxisLine objects, so a returned span is never null.
     */
    AxisLine spanAt(int slot) {
        // Example: capacity 12 and slot 12 grow to 18; slot 40 grows straight to 41.
        int capacity = this.spans == null ? 0 : this.spans.length;
        if (slot >= capacity) {
            int newCapacity = capacity;
            if (newCapacity < 12) {
                newCapacity = 12;
            } else {
                newCapacity += capacity / 2;
            }

            if (newCapacity < slot + 1) {
                newCapacity = slot + 1;
            }

            AxisLine[] grown = new AxisLine[newCapacity];
            if (capacity > 0) {
                System.arraycopy(this.spans, 0, grown, 0, capacity);
            }

            while (capacity < newCapacity) {
                grown[capacity++] = new AxisLine();
            }

            this.spans = grown;
            // lines stays the same array as spans for the readers of the published fields.
            this.lines = grown;
        }

        return this.spans[slot];
    }

    AxisLayout() {
        this.anchor = new Anchor();
    }

    /**
     * The given anchor is used as is, so its position is shared with whoever else holds it.
     */
    AxisLayout(Anchor anchor) {
        this.anchor = anchor;
    }

    void init(SheetPainter sp, boolean horizontal, boolean collapsed, int maxIndex, boolean frozen) {
        this.sheet = sp;
        this.horizontal = horizontal;
        this.wideUnits = horizontal;
        this.collapsed = collapsed;
        this.maxIndex = maxIndex;
        this.limit = maxIndex;
        // Starts dirty so needsLayout reports true before the first layout.
        this.startDirty = true;
        this.initialized = true;
        this.frozen = frozen;
    }

    /**
     * Model index of each laid-out span.
     */
    int[] indexes = new int[0];

    // ------------------------------------------------------------------ what the painter and the tools read
    //
    // After each layout the pixel bands of the axis are published under the names the pane painter
    // and the pointer tools read. Along the axis a pane shows, in this order: the outline band
    // (headerStart..headerEnd, the room for the outline buttons), the labels (labelStart..labelEnd,
    // the row numbers or column letters), the frozen lines (up to scrollStart) and the scrolling
    // lines (up to scrollEnd); viewStart..viewEnd are the pane's own edges.

    /** the laid-out lines; the same array as spans */
    AxisLine[] lines = new AxisLine[0];

    /** how many lines are laid out (= visibleCount) */
    int count;

    /** the model index of the first scrolling line */
    int firstIndex;

    /** the model index of each laid-out line (= indexes) */
    int[] indices = new int[0];

    int headerStart;
    int headerEnd;
    int labelStart;
    int labelEnd;
    int scrollStart;
    int scrollEnd;
    int viewStart;
    int viewEnd;

    /** the pixel band measureVisible found */
    int hitStart;
    int hitEnd;

    /** the first and the last model index laid out */
    int rangeStart;
    int rangeEnd;

    /** the outline levels the outline band has room for */
    int outlineLevels;

    /** the pane's lines with their labels: from start (the labels) to end (the last line) */
    int start;
    int end;

    /** the last pixel of the labels, where a press on a header ends */
    int headerLimit;

    /** the position of a movable split on this axis, 0 for none */
    int splitPos;

    /** offsets inside a line are in 1/256 (true, rows) or 1/1024 of the line */
    boolean wideUnits;

    /** a fixed origin for page layout */
    boolean fixed;
    int fixedOrigin;

    private boolean laidOut;

    /**
     * Publishes the bands of the layout just made.
     */
    private void publishLayout() {
        this.laidOut = true;
        this.lines = this.spans != null ? this.spans : new AxisLine[0];
        this.count = this.visibleCount;
        this.indices = this.indexes;
        // Before layout reaches the scrolling slot, the anchor's position stands in.
        this.firstIndex = this.cursorSpan < this.visibleCount ? this.spans[this.cursorSpan].index : this.anchor.getPosition();
        this.headerStart = this.origin;
        this.headerEnd = this.startPixel;
        this.labelStart = this.startPixel;
        this.labelEnd = this.scrollEdge;
        this.headerLimit = this.scrollEdge;
        this.scrollStart = this.endPixel;
        this.scrollEnd = this.lastPixel;
        this.start = this.startPixel;
        this.end = this.lastPixel;
        this.outlineLevels = this.targetArray;
        // Both ends are 0 when nothing is laid out.
        this.rangeStart = this.visibleCount > 0 ? this.spans[0].index : 0;
        this.rangeEnd = this.visibleCount > 0 ? this.spans[this.visibleCount - 1].index : 0;
    }

    /**
     * Lays the axis out over the pane's edges viewStart..viewEnd.
     */
    void layout() {
        this.baseOffset = this.viewStart;
        // viewEnd is inclusive. Example: viewStart 0 and viewEnd 399 give viewportSize 400.
        this.viewportSize = this.viewEnd + 1;
        this.relayout();
    }

    boolean needsLayout() {
        return !this.laidOut || this.isDirty();
    }

    /**
     * The next paint lays the axis out again from its first position.
     */
    void invalidate() {
        this.startDirty = true;
    }

    /**
     * Makes index the first scrolling line.
     */
    void setFirstPos(int index) {
        // The anchor is set at once so queries before the next relayout already see it.
        this.anchor.setPosition(index);
        this.setTargetIndex(index);
    }

    /**
     * Freezes the first count lines of the sheet.
     */
    void setFrozenCount(int count) {
        this.setFrozen(0, count);
    }

    void setSplitPos(int pos) {
        this.splitPos = pos;
    }

    boolean isPageLayout() {
        return this.collapsed || this.frozen;
    }

    /**
     * Measures the pixel bounds of the lines first..last; read them with getStart and getEnd.
     */
    void measure(int first, int last, boolean primary) {
        this.computeBounds(first, last, primary);
    }

    long getStart() {
        return this.getBoundsMin();
    }

    long getEnd() {
        return this.getBoundsMax();
    }

    /**
     * Measures the visible part of the lines first..last into hitStart..hitEnd; false when none of
     * it is visible.
     */
    boolean measureVisible(int first, int last, boolean primary) {
        if (!this.computeSelection(first, last, primary)) {
            return false;
        }
        this.hitStart = this.selectionStart;
        this.hitEnd = this.selectionEnd;
        // computeSelection can return an empty band, with start after end, which counts as not
        // visible.
        return this.hitStart <= this.hitEnd;
    }

    /**
     * Fills range with the laid-out lines whose model index lies in from..to: range.first and
     * range.last are line numbers, range.startPos and range.endPos their pixel bounds. primary
     * chooses the scrolling lines, otherwise the frozen ones. An empty result has first greater
     * than last.
     */
    void getVisibleRange(CellRange range, int from, int to, boolean primary) {
        // Trims slots from both ends, relying on spans ascending by index. Example: scrolling
        // indexes 10..20 and from..to 12..15 give the slots holding 12 and 15.
        int lo = primary ? this.cursorSpan : 0;
        int hi = primary ? this.visibleCount - 1 : this.cursorSpan - 1;
        while (lo <= hi && this.spans[lo].index < from) {
            lo++;
        }
        while (hi >= lo && this.spans[hi].index > to) {
            hi--;
        }
        range.first = lo;
        range.last = hi;
        if (lo <= hi) {
            range.startPos = this.spans[lo].start;
            range.endPos = this.spans[hi].end;
        } else {
            range.startPos = range.endPos = this.lastPixel;
        }
    }

    /** the model index of the first laid-out line */
    int getFirstVisible() {
        return this.visibleCount > 0 ? this.spans[0].index : this.anchor.getPosition();
    }

    /** the model index of the last laid-out line */
    int getLastVisible() {
        return this.visibleCount > 0 ? this.spans[this.visibleCount - 1].index : this.anchor.getPosition();
    }

    /** the first scrolling line */
    int first() {
        return this.getAnchorIndex();
    }

    int firstVisible() {
        return this.getAnchorIndex();
    }

    int getFirst() {
        return this.getAnchorIndex();
    }

    /** the last line wholly in view */
    int last() {
        return this.currentIndex;
    }

    int getLocatedIndex() {
        return this.getIndex();
    }

    short getLocatedOffset() {
        return this.getOffsetValue();
    }

    /**
     * Finds the line at the pixel and puts its index into cell (the row on the row axis, the
     * column on the column axis); with clamp a pixel before or after the lines gives the nearest.
     */
    boolean locate(int pixel, Cell2 cell, boolean clamp) {
        return this.findSpanAt(pixel, cell, clamp);
    }

    /**
     * Puts the index into result (its row on the row axis, its column on the column axis) when it
     * is laid out; otherwise result is left as it is.
     */
    void locateCell(int index, Cell2 result, boolean primary) {
        // Checks against all laid-out spans, frozen included; a hidden index in range is rejected.
        if (index < 0 || this.visibleCount == 0 || index < this.spans[0].index
            || index > this.spans[this.visibleCount - 1].index || !this.hasExtent(index)) {
            return;
        }
        if (this.horizontal) {
            result.row = index;
        } else {
            result.col = index;
        }
    }

    /** true when the line has a size (is not hidden) */
    boolean isVisible(int index) {
        return this.hasExtent(index);
    }

    LayoutMetrics getSizes() {
        return this.getSizeModel();
    }

    /**
     * The pixels all lines of the axis take, capped at Integer.MAX_VALUE.
     */
    int getTotalSize() {
        // Sums whole runs of equal size at once. Example: lengths 20 for 0..99 and 15 for 100..149
        // with maxIndex 149 give 2000 + 750 = 2750.
        LayoutMetrics metrics = this.getSizeModel();
        long total = 0L;
        int index = 0;
        while (index <= this.maxIndex) {
            CellRun run = metrics.getDisplaySize(index);
            int last = Math.min(run.end, this.maxIndex);
            // Keeps the walk moving forward when a run ends before index.
            if (last < index) {
                last = index;
            }
            total += (long) metrics.getPixelLength(index) * (last - index + 1);
            if (total >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            index = last + 1;
        }
        return (int) total;
    }
}
