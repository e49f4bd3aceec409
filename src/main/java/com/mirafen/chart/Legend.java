/*
 * Lays out the labels of a pie's slices as a circular doubly linked ring of the ChartItem entries
 * of a ChartGroup. reset unlinks the ring and clears the total, begin/measure take the total and
 * measure labels, and addPoint/link join each point to its nearest qualifying neighbours. finish
 * runs layout(boolean), which sorts ring items by angle into runs and compacts adjacent ones.
 * finishShared runs layout(ClipRect, SizeProvider), which checks two runs against a shared
 * rectangle and shrinks label sizes while they do not fit. It then hides the lightest or
 * overflowing items and places the rest, with horizontal offsets taken from the clipRect field.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.numeric.MathUtil;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;

public class Legend {

    /**
     * Sum of the point values from the chart's measure; getStartAngle divides by it, so it must be
     * set again through updateTotal or measure after reset zeroes it.
     */
    public double totalWeight;
    /**
     * Its right and left edges, plus the sheet gap, give the horizontal label offset in placeRun,
     * checkRun and applyRun; compactRun and setBoundsRun also pass it to setBounds.
     */
    public ClipRect clipRect;
    /** The box of the pie. */
    public final com.mirafen.graphics.Rect bounds = new com.mirafen.graphics.Rect();
    /** The rectangle the pie is laid out in: the box of the pie. */
    public final ClipRect plotBounds = bounds;
    /** The centre and radii of the pie, and the width and height its 3-D form covers. */
    public int centerX, centerY, radiusX, radiusY, spanX, spanY;
    /**
     * Set by reset, cleared by begin, and otherwise changed only through setChanged.
     */
    private boolean changed;
    public int padLeft, padTop, padRight, padBottom;
    /**
     * Source of the entries, their points, the sheet labels must fit on and the chart that
     * supplies totals and limits.
     */
    ChartGroup group;
    /**
     * Passed to group.getRange in getStartAngle; reset overwrites it.
     */
    private boolean useRange;

    public Legend(ChartGroup group) {
        this(group, true);
    }

    /**
     * The one-argument constructor passes true for useRange; all four paddings start at zero.
     */
    public Legend(ChartGroup group, boolean useRange) {
        this.group = group;
        clipRect = new ClipRect();
        this.padLeft = this.padTop = this.padRight = this.padBottom = 0;
        this.useRange = useRange;
    }

    public void layout() {
        layout(false);
    }

    /**
     * Two passes: find front, the linked legend item with the smallest angle, then walk the ring
     * once from it, filling each named slot with the first item that meets its angle test. The
     * slots bound the runs handed to compactRun; with excludeHighlighted only the runs from south
     * and from northRight are compacted, and northRight may be replaced by the group's last entry.
     */
    public void layout(boolean excludeHighlighted) {
        ChartItem front = null;
        ChartItem back = null;
        ChartItem south = null;
        ChartItem north = null;
        ChartItem frontRight = null;
        ChartItem backRight = null;
        ChartItem southRight = null;
        ChartItem northRight = null;
        ChartItem frontMiddle = null;
        // 360 lies above the angles the tests below work with, so any linked legend item with a
        // smaller angle replaces it.
        double frontAngle = 360;
        for (int i = 0; i < this.group.getItemCount(); i++) {
            ChartItem entry = this.group.getEntry(i);
            // prev is set only on entries link has joined to the ring, so unlinked entries are
            // never chosen as front.
            if (isLegendItem(entry, i) && entry.prev != null) {
                double angle = entry.angle();
                if (angle < frontAngle) {
                    frontAngle = angle;
                    front = entry;
                }
            }
        }
        if (front != null) {
            ChartItem curr = front;
            do {
                // Each branch is taken only until its slot is filled; an item failing a filled
                // slot's test falls through to the next branch. The frontAngle tests drop slots
                // the ring starts past, e.g. with frontAngle 120 neither frontRight nor northRight
                // can be set.
                if (curr.angle() >= 0 && frontRight == null && frontAngle < 90) {
                    frontRight = curr;
                    if (curr.prev.angle() < 0 && backRight == null && frontAngle < 0) {
                        backRight = curr.prev;
                    }
                } else if (curr.angle() >= 90 && southRight == null && frontAngle < 180) {
                    southRight = curr;
                    if (curr.prev.angle() < 90 && northRight == null && frontAngle < 90) {
                        northRight = curr.prev;
                    }
                } else if (curr.angle() >= 180 && frontMiddle == null) {
                    frontMiddle = curr;
                    if (curr.prev.angle() < 180 && back == null && frontAngle < 180) {
                        back = curr.prev;
                    }
                } else if (curr.angle() >= -90 && south == null) {
                    if (frontAngle < 0) {
                        south = curr;
                    }
                    if (curr.prev.angle() < 270 && north == null) {
                        north = curr.prev;
                    }
                } else if (curr.angle() <= 180 && curr.angle() >= 90 && back == null) {
                    back = curr;
                }
                curr = curr.next;
            } while (curr != front);
            // With excludeHighlighted the group's last entry, if its angle is positive, starts the
            // second run whatever the walk found.
            if (excludeHighlighted) {
                ChartItem pieSouthRight = this.group.getEntry(this.group.getItemCount() - 1);
                if (pieSouthRight.angle() > 0) {
                    northRight = pieSouthRight;
                }
            }
            // compactRun does nothing when either end is null, so runs whose slots stayed empty
            // are left as they are.
            compactRun(south, backRight, true, true);
            compactRun(northRight, frontRight, false, true);
            if (!excludeHighlighted) {
                compactRun(southRight, back, false, false);
                compactRun(north, frontMiddle, true, false);
            }
        }
    }

    /**
     * Only enabled items are considered, and only two runs are found: south to northRight and
     * north to southRight. Checking and shrinking alternate before the final states are applied.
     */
    public void layout(ClipRect sliceRect, SizeProvider sizer) {
        ChartItem front = null;
        ChartItem south = null;
        ChartItem southRight = null;
        ChartItem north = null;
        ChartItem northRight = null;
        double frontAngle = 360;
        int i;
        for (i = 0; i < this.group.getItemCount(); i++) {
            ChartItem entry = this.group.getEntry(i);
            // Unlike layout(boolean), kind and point order are not tested here.
            if (entry.isEnabled() && entry.prev != null) {
                double angle = entry.angle();
                if (angle < frontAngle) {
                    frontAngle = angle;
                    front = entry;
                }
            }
        }
        if (front != null) {
            ChartItem curr = front;
            do {
                {
                    if (curr.angle() >= 90 && southRight == null && frontAngle < 180) {
                        southRight = curr;
                        if (curr.prev.angle() < 90 && northRight == null && frontAngle < 90) {
                            northRight = curr.prev;
                        }
                    } else if (curr.angle() >= -90 && south == null) {
                        if (frontAngle < 0) {
                            south = curr;
                        }
                        if (curr.prev.angle() < 270 && north == null) {
                            north = curr.prev;
                        }
                    }
                }
                curr = curr.next;
            }
            while (curr != front);
            // If no item passed the south test, the item after north starts the first run, so both
            // runs still begin side by side.
            if (south == null && north != null) {
                south = north.next;
            }
            boolean isResized = false;
            short southRightState = 1, northRightState = 1;
            // Both states start at 1 so the loop runs at least once. Each round rechecks both
            // runs; while either does not fit, labels are shrunk and the runs rechecked, and the
            // loop ends when both fit or fitLayout refuses to shrink further. The last states then
            // decide what applyRun does.
            while (southRightState != 0 || northRightState != 0) {
                southRightState = checkRun(south, northRight, true, sliceRect);
                northRightState = checkRun(north, southRight, false, sliceRect);
                if (southRightState != 0 || northRightState != 0) {
                    if (shrinkIfNeeded(sizer)) {
                        isResized = true;
                    } else {
                        break;
                    }
                }
            }
            // Shrinking changed label sizes and angles, so the group's state is cleared before
            // items are placed.
            if (isResized) {
                this.group.clearState();
            }
            // An exception from either call is caught and dropped; if the first throws, the second
            // run is not applied.
            try {
                applyRun(southRightState, south, northRight, true, sliceRect);
                applyRun(northRightState, north, southRight, false, sliceRect);
            } catch (Exception e) {
            }
        }
    }

    public void link(ChartItem entry, int i, boolean isResized) {
        this.link(entry, i, isResized, true);
    }

    /**
     * Searches the group's list circularly in each direction for the nearest item that qualifies,
     * a legend item when viable and otherwise any enabled item. If none qualifies, that link keeps
     * its old value; with one item nothing changes; isResized instead unlinks the entry.
     */
    public void link(ChartItem entry, int i, boolean isResized, boolean viable) {
        if (isResized) {
            entry.next = null;
            entry.prev = null;
        } else if (this.group.getItemCount() > 1) {
            int start, j;
            // start is the index just before i, so the forward search tests every other item once
            // and never returns entry itself. Example with 4 items and i = 0: j visits 1, 2, 3 and
            // stops at 3.
            start = (i != 0) ? i - 1 : this.group.getItemCount() - 1;
            j = (i != this.group.getItemCount() - 1) ? i + 1 : 0;
            do {
                ChartItem next = this.group.getEntry(j);
                if (viable ? isLegendItem(next, j) : next.isEnabled()) {
                    entry.next = next;
                    break;
                }
                if (j == start) {
                    break;
                }
                j = (j != this.group.getItemCount() - 1) ? j + 1 : 0;
            } while (true);
            // Mirror of the forward search: j steps down from i - 1, wrapping to the last index,
            // and stops after testing i + 1.
            start = (i != this.group.getItemCount() - 1) ? i + 1 : 0;
            j = (i != 0) ? i - 1 : this.group.getItemCount() - 1;
            do {
                ChartItem prev = this.group.getEntry(j);
                if (viable ? isLegendItem(prev, j) : prev.isEnabled()) {
                    entry.prev = prev;
                    break;
                }
                if (j == start) {
                    break;
                }
                j = (j != 0) ? j - 1 : this.group.getItemCount() - 1;
            } while (true);
        }
    }

    public int getCount() {
        return this.group.getItemCount();
    }

    public int getIndex() {
        return this.group.getIndex();
    }

    /**
     * Returns the middle of slice index: the group's angle plus the sweeps of all earlier points
     * plus half its own sweep. Example: values 1, 1, 2 with total 4 and group angle 0; index 1
     * gives 90 + 45 = 135. An index past the end adds every sweep and then half the last one. With
     * totalWeight 0 the double division yields infinite or NaN angles.
     */
    public double getStartAngle(int index) {
        double startAngle = group.getAngle();
        double sign = 0;
        int count = getCount();
        SeriesRange range = this.group.getRange(useRange);
        double value;
        for (int i = 0; i < count; i++) {
            value = range.getPoint(i).getValue();
            sign = 360 * (value / totalWeight);
            if (i == index) {
                break;
            }
            startAngle += sign;
        }
        return startAngle + sign / 2;
    }

    /**
     * category is passed through to the chart's measure; the result replaces totalWeight.
     */
    public void updateTotal(boolean category) {
        this.totalWeight = this.group.chart.measure(category);
    }

    /**
     * Can be tested before getStartAngle, which divides by totalWeight.
     */
    public boolean hasTotal() {
        return this.totalWeight > 0;
    }

    public void update(SizeProvider sizer) {
        update(sizer, false);
    }

    /**
     * Only enabled entries get new angles; updateAngle receives true unless highlighted items are
     * excluded.
     */
    public void update(SizeProvider sizer, boolean excludeHighlighted) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            ChartItem entry = this.group.getEntry(i);
            if (entry.isEnabled()) {
                entry.updateAngle(sizer, !excludeHighlighted);
            }
        }
    }

    /**
     * Moves the items after start up to and including end by the gap between start and its
     * neighbour, so the neighbour lands one unit clear of start. It returns false as soon as start
     * or a moved item no longer fits on the sheet, keeping moves already made; start == end
     * succeeds with no move. includeHighlights true walks prev, false walks next.
     */
    private boolean shiftRun(ChartItem start, ChartItem end, boolean includeHighlights, boolean direction) {
        if (start == end) {
            return true;
        } else if (!this.group.sheet.fits(start)) {
            return false;
        }
        ChartItem prev = includeHighlights ? start.prev : start.next;
        // Example: neighbour end 40 and start pos 35 with direction true give shift -(5 + 1) = -6,
        // so the neighbour ends at 34, one below start. With direction false the neighbour moves
        // forward past start's end.
        int shift = direction ? -(Math.abs(prev.end() - start.pos) + 1) : Math.abs(prev.pos - start.end()) + 1;
        while (prev != end) {
            prev.pos += shift;
            if (!this.group.sheet.fits(prev)) {
                return false;
            }
            prev = includeHighlights ? prev.prev : prev.next;
        }
        end.pos += shift;
        return this.group.sheet.fits(end);
    }

    /**
     * Removes overlaps between consecutive labels from start towards end, keeps the run inside the
     * clip's top and bottom, sets horizontal offsets and finally aligns the run. includeHighlights
     * true walks next and puts labels right of the box; false walks prev and puts them left of it.
     */
    private void placeRun(ChartItem start, ChartItem end, boolean includeHighlights, ClipRect clipRect) {
        ChartItem prev;
        ChartItem curr;
        // crossing is the first item past end; forward pushes stop there so items outside the run
        // are not moved.
        ChartItem crossing = includeHighlights ? end.next : end.prev;
        items:
        for (ChartItem item = start; item != end; item = includeHighlights ? item.next : item.prev) {
            prev = includeHighlights ? item.next : item.prev;
            // Example: item end 50 and neighbour pos 48 give shift 3, moving the neighbour to 51;
            // the push cascades while each moved item still overlaps the one after it.
            if (item.end() >= prev.pos - 1) {
                // we've hit another item
                int shift = item.end() - prev.pos + 1;
                // If the run may grow at its far end the following items are pushed forward;
                // otherwise the current item and those before it are pulled back by shift.
                if (canExtend(start, end, item, shift, clipRect)) {
                    ChartItem last = prev;
                    do {
                        if (last == crossing) {
                            continue items;
                        }
                        last.pos += shift;
                        prev = includeHighlights ? last.next : last.prev;
                        if (last.end() > prev.pos - 1) {
                            shift = last.end() - prev.pos + 1;
                            last = prev;
                        } else {
                            continue items;
                        }
                    } while (true);
                }
                // prev here is the item just outside start, the limit of the backward pull.
                prev = includeHighlights ? start.prev : start.next;
                ChartItem last = item;
                do {
                    if (last == prev) {
                        break;
                    }
                    last.pos -= shift;
                    curr = includeHighlights ? last.prev : last.next;
                    if (last.pos < curr.end() + 1) {
                        shift = curr.end() - last.pos + 1;
                        last = curr;
                    } else {
                        break;
                    }
                } while (true);
            }
        }
        // push last items back to avoid falling off the end
        if (end.end() >= clipRect.getBottom() - 1) {
            prev = includeHighlights ? start.prev : start.next;
            // Example: end.end 205 with bottom 200 gives shift 6, ending end at 199; earlier items
            // follow only while they would overlap.
            int shift = end.end() - clipRect.getBottom() + 1;
            curr = end;
            do {
                {
                    if (curr == prev) {
                        break;
                    }
                    curr.pos -= shift;
                    ChartItem last = includeHighlights ? curr.prev : curr.next;
                    if (curr.pos < last.end() + 1) {
                        shift = last.end() - curr.pos + 1;
                        curr = last;
                    } else {
                        break;
                    }
                }
            } while (true);
        }
        // push first items forward to avoid falling off beginning
        if (start.pos <= clipRect.top + 1) {
            // Example: top 10 and start pos 8 give shift 3, so start begins at 11; later items
            // follow while they overlap.
            int shift = clipRect.top - start.pos + 1;
            curr = start;
            do {
                {
                    if (curr == crossing) {
                        break;
                    }
                    curr.pos += shift;
                    ChartItem last = includeHighlights ? curr.next : curr.prev;
                    if (curr.end() > last.pos - 1) {
                        shift = curr.end() - last.pos + 1;
                        curr = last;
                    } else {
                        break;
                    }
                }
            } while (true);
        }
        // align offsets
        int offset = includeHighlights ? (this.clipRect.getRight() + group.sheet.gap) : (this.clipRect.left - group.sheet.gap);
        curr = start;
        do {
            {
                if (curr == crossing) {
                    break;
                }
                curr.offset = includeHighlights ? offset : (offset - curr.size);
                curr = includeHighlights ? curr.next : curr.prev;
            }
        } while (true);
        alignRun(start, end, includeHighlights, clipRect);
    }

    /**
     * Returns 0 when the run fits, 1 when its stacked heights exceed the clip's height and 2 when
     * a label would cross the clip's side or the offset is negative. A null start or end counts as
     * fitting; a negative width or height gives 2 or 1 at once.
     */
    private short checkRun(ChartItem start, ChartItem end, boolean includeHighlights, ClipRect clipRect) {
        if (start != null && end != null) {
            if (clipRect.width < 0) {
                return 2;
            } else if (clipRect.height < 0) {
                return 1;
            }
            ChartItem prev;
            ChartItem curr = start;
            ChartItem endExclusive = includeHighlights ? end.next : end.prev;
            int offset = includeHighlights ? (this.clipRect.getRight() + group.sheet.gap) : (this.clipRect.left - group.sheet.gap);
            if (offset < 0) {
                return 2;
            }
            while (curr != endExclusive) {
                if ((includeHighlights && offset + curr.size > clipRect.getRight()) || (!includeHighlights && offset - curr.size < clipRect.left)) {
                    return 2;
                }
                prev = includeHighlights ? curr.next : curr.prev;
                curr = prev;
            }
            // check whether we need to shrink layout
            int cumulativeHeight = 0;
            // Each label takes its thickness plus one unit of spacing. Example: three labels of
            // thickness 10 need 33, so a clip 30 high gives 1.
            curr = start;
            do {
                if (curr == endExclusive) {
                    break;
                }
                cumulativeHeight += curr.thickness + 1;
                curr = includeHighlights ? curr.next : curr.prev;
            } while (true);
            return (cumulativeHeight <= clipRect.getBottom() - clipRect.top) ? (short) (0) : (short) (1);
        }
        return 0;
    }

    /**
     * Acts on a checkRun result: for 1 it removes the lightest item and for 2 the items crossing
     * the side, rechecking as it goes, until the state is 0 and placeRun arranges what remains.
     * Removed items get state 0 and are unlinked from the ring. With negative clip width or height
     * every item of the run gets state 0 and nothing is placed.
     */
    private void applyRun(short action, ChartItem start, ChartItem end, boolean includeHighlights, ClipRect clipRect) throws CellException {
        if (start != null && end != null) {
            ChartItem terminator = includeHighlights ? end.next : end.prev;
            if (clipRect.width < 0 || clipRect.height < 0) {
                ChartItem curr = start;
                do {
                    if (curr == terminator) {
                        break;
                    }
                    curr.handle.state().setState((short) 0);
                    curr = includeHighlights ? curr.next : curr.prev;
                } while (true);
                return;
            }
            boolean requiredToResize = false;
            while (!requiredToResize) {
                switch (action) {
                    case 1:
                        ChartItem excess, last;
                        // Among equal weights the first item met stays the minimum, since only a
                        // strictly smaller weight replaces it.
                        while (action == 1) {
                            last = start;
                            excess = includeHighlights ? start.next : start.prev;
                            double min = last.entry.value.weight();
                            while (excess != terminator) {
                                double weight = excess.entry.value.weight();
                                if (weight < min) {
                                    last = excess;
                                    min = weight;
                                }
                                excess = includeHighlights ? excess.next : excess.prev;
                            }
                            last.handle.state().setState((short) 0);
                            // When one item is left, hiding it ends the work without unlinking it.
                            if (start == end) {
                                return;
                            }
                            // The neighbours are joined around the removed item, but its own next
                            // and prev stay set, so start or end can step past it.
                            last.next.prev = last.prev;
                            last.prev.next = last.next;
                            if (last == start) {
                                start = (includeHighlights ? last.next : last.prev);
                            }
                            if (last == end) {
                                end = (includeHighlights ? last.prev : last.next);
                            }
                            // A result of 2 or 0 ends this loop; the outer loop then handles the
                            // new state.
                            action = checkRun(start, end, includeHighlights, clipRect);
                        }
                        break;
                    case 2:
                        int offset;
                        ChartItem curr;
                        curr = start;
                        offset = includeHighlights ? (this.clipRect.getRight() + group.sheet.gap) : (this.clipRect.left - group.sheet.gap);
                        while (curr != terminator) {
                            // The offset is the same for the whole walk, so each item is judged
                            // only by its own size against the clip's side.
                            if (offset < 0 || (includeHighlights && offset + curr.size > clipRect.getRight()) || (!includeHighlights && offset - curr.size < clipRect.left)) {
                                curr.handle.state().setState((short) 0);
                                if (start == end) {
                                    return;
                                }
                                curr.next.prev = curr.prev;
                                curr.prev.next = curr.next;
                                if (curr == start) {
                                    start = (includeHighlights ? curr.next : curr.prev);
                                }
                                if (curr == end) {
                                    end = (includeHighlights ? curr.prev : curr.next);
                                }
                            }
                            // Stepping through a removed item's own link still reaches the next
                            // item; the state is rechecked after every item, but the walk goes on
                            // to the terminator.
                            curr = includeHighlights ? curr.next : curr.prev;
                            action = checkRun(start, end, includeHighlights, clipRect);
                        }
                        break;
                    // Placing is the only way out of the outer loop besides the early returns.
                    case 0:
                        placeRun(start, end, includeHighlights, clipRect);
                        requiredToResize = true;
                }
            }
        }
    }

    /**
     * Groups consecutive items with equal gap and style so they share one anchor. In groups whose
     * style is at most padTop the last item is placed first and the others use its anchor;
     * otherwise the first item is placed and the rest use its anchor. The walk stops at the
     * terminator or on coming back to start.
     */
    private void alignRun(ChartItem start, ChartItem end, boolean includeHighlights, ClipRect clipRect) {
        ChartItem terminator = includeHighlights ? end.next : end.prev;
        ChartItem sibling, last;
        ChartItem first = start;
        ChartItem curr = start;
        do {
            boolean performRegularAlignment = curr.getStyle() <= padTop;
            boolean foundSiblings = false;
            if (performRegularAlignment) {
                sibling = includeHighlights ? curr.next : curr.prev;
                last = null;
                // The sibling scan follows the ring without testing the terminator and stops on a
                // change of gap or style or on coming round to curr.
                while (curr.getGap() == sibling.getGap() && curr.getStyle() == sibling.getStyle()) {
                    last = sibling;
                    sibling = includeHighlights ? sibling.next : sibling.prev;
                    if (curr == sibling) {
                        last = curr;
                        break;
                    }
                }
                if (last != null) {
                    last.place(includeHighlights, clipRect.top, clipRect.getBottom(), null);
                    while (curr != last) {
                        curr.place(includeHighlights, clipRect.top, clipRect.getBottom(), last.anchor);
                        curr = (includeHighlights ? curr.next : curr.prev);
                        foundSiblings = true;
                    }
                    curr = (includeHighlights ? curr.next : curr.prev);
                }
            } else {
                // locate siblings
                sibling = includeHighlights ? curr.next : curr.prev;
                last = null;
                while (curr.getGap() == sibling.getGap() && curr.getStyle() == sibling.getStyle()) {
                    last = sibling;
                    sibling = includeHighlights ? sibling.next : sibling.prev;
                    if (curr == sibling) {
                        break;
                    }
                }
                if (last != null) {
                    // align the siblings with the anchor of the first item
                    curr.place(includeHighlights, clipRect.top, clipRect.getBottom(), null);
                    ChartItem anchored = curr;
                    curr = (includeHighlights ? curr.next : curr.prev);
                    ChartItem limit = (includeHighlights ? last.next : last.prev);
                    while (curr != limit) {
                        curr.place(includeHighlights, clipRect.top, clipRect.getBottom(), anchored.anchor);
                        curr = (includeHighlights ? curr.next : curr.prev);
                        foundSiblings = true;
                    }
                }
            }
            // An item without siblings is placed with no anchor and the walk moves one step.
            if (!foundSiblings) {
                curr.place(includeHighlights, clipRect.top, clipRect.getBottom(), null);
                curr = (includeHighlights ? curr.next : curr.prev);
            }
        } while (curr != first && curr != terminator);
    }

    /**
     * Small-angle items move forward only when start cannot go back by shift inside the clip;
     * otherwise end must stay inside the clip end after the shift.
     */
    private boolean canExtend(ChartItem start, ChartItem end, ChartItem curr, int shift, ClipRect clipRect) {
        // Example: start pos 12, shift 5 and top 10 give 7 < 10, so a small-angle item extends;
        // otherwise end.end 195 with shift 5 extends only if the bottom is at least 200.
        if (SliceRenderer.isSmall(curr.angle())) {
            return start.pos - shift < clipRect.top;
        } else {
            return end.end() + shift <= clipRect.getBottom();
        }
    }

    /**
     * Moves adjacent items of the run apart; items that cannot be shifted get their bounds reset,
     * shifted ones are disabled afterwards.
     */
    private void compactRun(final ChartItem start1, final ChartItem end1, boolean direction, boolean reverse) {
        if (start1 != null && end1 != null) {
            // flag is true when direction and reverse agree and makes the walk follow next;
            // otherwise it follows prev.
            boolean flag = ((direction && reverse) || (!direction && !reverse)) ? true : false;
            for (ChartItem item = start1; item != (flag ? end1.next : end1.prev); item = flag ? item.next : item.prev) {
                ChartItem start = item;
                ChartItem last = null;
                // Collects a chain of adjacent kind-9 items, giving each bounds and a flip; last
                // becomes the chain's final item. The chain stops at end1, at another kind, or
                // when the following item touches neither neighbour.
                while (item.kind() == 9 && item != end1 && (item.isAdjacent(item.next) || item.isAdjacent(item.prev))) {
                    item.setBounds(clipRect, reverse);
                    item.setFlipped(reverse);
                    ChartItem pie = flag ? item.next : item.prev;
                    if (pie.isAdjacent(pie.prev) || pie.isAdjacent(pie.next)) {
                        item = pie;
                        last = item;
                    } else {
                        break;
                    }
                }
                // end1 is tested here because the chain loop never processes end1 itself.
                if (item == end1 && end1.kind() == 9) {
                    if (end1.isAdjacent(end1.prev) || end1.isAdjacent(end1.next)) {
                        last = end1;
                    }
                }
                if (last != null) {
                    last.setBounds(clipRect, reverse);
                    ChartItem pie = flag ? last.next : last.prev;
                    if (last.isAdjacent(pie)) {

                        // Example: last end 60 and neighbour pos 55 with direction true give shift
                        // -6, so last ends at 54; with direction false, neighbour end 70 and last
                        // pos 65 give +6, moving last to 71.
                        int shift = direction ? -(last.end() - pie.pos + 1) : (pie.end() - last.pos + 1);
                        last.pos += shift;

                        // A moved item that still fits on the sheet is disabled; one that does not
                        // gets its bounds reset from the clip.
                        if (group.sheet.fits(last)) {
                            last.setEnabled(false);
                        } else {
                            last.setBounds(clipRect);
                        }

                    }
                    ChartItem shifting = last;
                    boolean shifted = false;
                    while (true) {
                        // Walks from last toward start, shifting the items from shifting's
                        // neighbour through start clear of it. Past start, a touching kind-9 item
                        // grows the chain and the walk goes on; a touching item of another kind,
                        // or any failed shift, resets the chain's bounds. Only a completed walk
                        // disables the chain.
                        if (shiftRun(shifting, start, flag, direction)) {
                            shifting.setFlipped(reverse);
                            shifting = (flag ? shifting.prev : shifting.next);
                            shifted = true;
                            if (shifting != (flag ? start.prev : start.next)) {
                                continue;
                            }
                            if (start.isAdjacent(shifting)) {
                                if (shifting.kind() == 9) {
                                    shifting = start;
                                    start = flag ? start.prev : start.next;
                                    start.setBounds(clipRect, reverse);
                                    continue;
                                }
                                setBoundsRun(start, last, !flag);
                                shifted = false;
                            }
                        } else {
                            setBoundsRun(start, last, !flag);
                        }
                        if (shifted) {
                            disableRun(start, last, !flag);
                        }
                        break;
                    }
                }
            }
            // When direction and reverse differ, start1 itself gets bounds and a flip if it
            // touches its next item, and is then disabled if it fits or reset if not.
            if (((direction && !reverse) || (!direction && reverse)) && start1.kind() == 9 && start1.isAdjacent(start1.next)) {
                start1.setBounds(clipRect, reverse);
                if (start1.isAdjacent(start1.prev)) {
                    ChartItem pie = start1.prev;
                    // reverse moves start1 to begin just after the previous item's end; otherwise
                    // it ends just before that item's pos.
                    start1.pos += reverse ? (pie.end() - start1.pos + 1) : -(start1.end() - pie.pos + 1);
                }
                start1.setFlipped(reverse);
                if (group.sheet.fits(start1)) {
                    start1.setEnabled(false);
                } else {
                    start1.setBounds(clipRect);
                }
            }
        }
    }

    private boolean isLegendItem(ChartItem entry, int i) {
        // Legend items are enabled entries of kind 9 whose point order is zero or less.
        return entry.isEnabled() && entry.kind() == 9 && group.getPoint(i).getOrder() <= 0;
    }

    private boolean shrinkIfNeeded(SizeProvider sizer) {
        // Shrinking is tried only while the first entry's owner is open; update then recomputes
        // the enabled items' angles so the next checkRun sees the new sizes.
        if (group.getEntry(0).handle.getOwner().isOpen()) {
            if (fitLayout()) {
                update(sizer, true);
                return true;
            }
        }
        return false;
    }

    /**
     * start is always processed before the end test; direction true walks prev, and the walk stops
     * after end. disableRun below walks the same way.
     */
    private void setBoundsRun(ChartItem start, ChartItem end, boolean direction) {
        ChartItem curr = start;
        do {
            curr.setBounds(clipRect);
            curr = direction ? curr.prev : curr.next;
        } while (curr != (direction ? end.prev : end.next));
    }

    private void disableRun(ChartItem start, ChartItem end, boolean direction) {
        ChartItem curr = start;
        do {
            curr.setEnabled(false);
            curr = direction ? curr.prev : curr.next;
        } while (curr != (direction ? end.prev : end.next));
    }

    public GridBase getEntry(int i) {
        return group.getEntry(i);
    }

    public int size() {
        return group.getSize();
    }

    /**
     * Smallest label size over the group's size() items, or 0 when there are none; starting at
     * Integer.MAX_VALUE lets the first item set the minimum.
     */
    public int minValue() {
        int min = 0;
        int count = size();
        if (count > 0) {
            min = 0x7FFFFFFF;
            int dn;
            for (int i = 0; i < count; i++) {
                dn = MathUtil.min(min, group.getItem(i).entry.getLabelSize());
                min = dn;
            }
        }
        return min;
    }

    /**
     * Shrinks every label size by one grid step, never below the chart's limit, and reports
     * whether it did. It refuses once the smallest label's next step would fall below the limit,
     * which ends the shrink loop in layout(ClipRect, SizeProvider).
     */
    private boolean fitLayout() {
        int dminThickness = minValue();
        int dlimit = group.chart.getLimit();
        if (toGrid(dminThickness) < dlimit) {
            return false;
        }
        GridBase dpie;
        int dn;
        int dlength = size();
        for (int i = 0; i < dlength; i++) {
            dpie = getEntry(i);
            dn = toGrid(dpie.getLabelSize());
            // Sizes whose step falls below the limit are clamped to it, so one pass may shrink
            // some labels and pin others at the limit.
            int dval = MathUtil.max(dn, dlimit);
            dpie.setLabelSize(dval);
        }
        return true;
    }

    /**
     * One grid step, used by fitLayout both for its stop test and for the new sizes.
     */
    private int toGrid(int i) {
        return MathUtil.roundToNearestFive(i - 5);
    }

    // ---------------------------------------------------------------- passes of the pie groups

    /** Drops the ring of labels; keep says whether totals come from the values as ranged. */
    public void reset(boolean keep) {
        // Zeroing totalWeight makes hasTotal false until measure or updateTotal runs; unlinking
        // every entry leaves layout no front until points are linked again.
        this.useRange = keep;
        this.totalWeight = 0;
        for (int i = 0; i < getCount(); i++) {
            ChartItem entry = this.group.getEntry(i);
            if (entry != null) {
                entry.next = entry.prev = null;
            }
        }
        this.changed = true;
    }

    /** Takes the total of the points and measures their labels. */
    public void measure(SizeProvider sizer) {
        // The total is taken with category false; only shown entries are measured.
        updateTotal(false);
        for (int i = 0; i < getCount(); i++) {
            ChartItem entry = this.group.getEntry(i);
            if (entry != null && entry.isShown()) {
                entry.measure(sizer);
            }
        }
    }

    /** Starts laying out the labels of a 3-D pie. */
    public void begin(SizeProvider sizer) {
        measure(sizer);
        this.changed = false;
    }

    /** Adds the label of a point of a 3-D pie to the ring of labels. */
    public void addPoint(com.mirafen.chart2.BarPoint2 point, int index, boolean isResized, boolean viable) {
        // BarPoint2 goes straight to link, so it is used as a ChartItem; isResized true unlinks
        // the point instead.
        link(point, index, isResized, viable);
    }

    public void addPointAuto(com.mirafen.chart2.BarPoint2 point, int index, boolean isResized) {
        link(point, index, isResized);
    }

    /** Arranges the ring of labels. */
    public void finish() {
        // Uses layout(false), so all four runs are compacted.
        layout();
    }

    /** Arranges the labels in the rectangle the labels of several pies share. */
    public void finishShared(ClipRect bounds, SizeProvider sizer) {
        layout(bounds, sizer);
    }

    public boolean hasChanged() {
        return this.changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
