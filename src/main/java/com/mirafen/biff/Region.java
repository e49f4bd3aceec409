/*
 * Holds a list of rectangular cell ranges on an optional sheet that can be added to, subtracted
 * from, tested and written out as references. Adding goes through addRange, which first tries
 * mergeRange on a scratch rectangle and appends a new Range only when nothing absorbed it. The
 * Mode decides whether ranges merge by containment alone or also join neighbours. copy rebuilds
 * the ranges for a copied or moved sheet and can record the source Range objects in a second list
 * or reuse them.
 */
package com.mirafen.biff;

import java.util.Iterator;

import com.mirafen.biff.Range.RangeArray;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

public class Region
        extends AbstractArray
        implements ItemList
{
    /**
     * Identity-compared constants: NONE never merges and MERGE merges only by containment.
     * NORMALIZE also joins rectangles with the same columns that touch or overlap by rows, and
     * rectangles with the same rows that touch or overlap by columns.
     */
    public static final class Mode {
        public static final Mode NONE      = new Mode();
        public static final Mode MERGE     = new Mode();
        public static final Mode NORMALIZE = new Mode();
    }

    public Region()
    {
        ranges = new RangeArray();
        sourceRanges = new RangeArray();
    }

    public Region(Sheet2 sheet)
    {
        this();
        this.sheet = sheet;
    }

    /**
     * Copies the sheet and each rectangle's bounds into new Range objects without merging, so no
     * Range is shared with the source region.
     */
    public Region(Region copy)
    {
        this();
        this.sheet = copy.sheet;
        this.addAllDefault(copy);
    }

    public Region(RangeBase range)
    {
        this();
        addRectDefault(range);
    }

    public CellArray newInstance(CopyInfo info)
    {
        return new Region();
    }

    public void copy(CopyableValue value, CopyInfo info)
    {
        super.copy(value, info);

        CopyContext context = (CopyContext) info;
        Region copy = (Region) value;

        // clear also drops the sheet, so a copy of a sheetless region stays sheetless; otherwise a
        // sheet move or sheet copy points the copy at the target sheet.
        clear();

        if (copy.sheet != null)
            this.sheet = context.isSheetMove() ||
                    context.isSheetCopy() ? context.getTargetSheet() : copy.sheet;

        int nRanges = copy.size();

        // Without reuse, each range is copied into a fresh Range. When sources are recorded, the
        // list is reset and ends up holding the source region's own Range objects in the same
        // order.
        if (!context.reusesSources()) {
            if (context.recordsSources()) sourceRanges.clear();
            for (int i = 0; i < nRanges; i++) {
                Range item = copy.ranges.getRange(i);
                Range copyItem = newRange();
                copyItem.copy(item, info);
                ranges.add((Object)copyItem);
                if (context.recordsSources()) sourceRanges.add((Object)item);
            }
        } else {
            // Reuse needs the source region's sourceRanges to hold at least as many entries as its
            // ranges. Each recorded Range is overwritten with the matching range's contents and
            // then also sits in this region's list.
            for (int i = 0; i < nRanges; i++) {
                Range item = copy.sourceRanges.getRange(i);
                item.copy(copy.ranges.getRange(i), info);
                ranges.add((Object)item);
            }
        }
    }

    /**
     * Overridable factory; every Range this class creates for its list comes from here, so a
     * subclass can supply a Range subtype.
     */
    protected Range newRange() { return new Range(); }

    private final Range addNewRange()
    {
        Range range = newRange();
        ranges.add((Object)range);
        // what about sourceRanges?
        return range;
    }

    public RangeArray getRanges() { return ranges; }

    /**
     * Example: a at rows 5-9 and b at rows 10-12, both in columns 2-4. The test grows a to rows
     * 4-10, which overlaps b, so they touch; the grown rows are clamped to 0..1048575.
     */
    private static boolean rangesTouch(Range a, Range b)
    {
        return a.getLeft() == b.getLeft() && a.getRight() == b.getRight()

        // extend a by one row above and below and check whether b overlaps it

                && b.overlaps(
                Math.max(0, a.getTop2() - 1),
                a.getLeft(),
                Math.min(a.getBottom() + 1, 1048575),
                a.getRight());
    }

    /**
     * Same test sideways: the top and bottom rows must be equal and a grows by one column each
     * way, clamped to 0..16383. For example, a in columns 2-4 and b in columns 5-7 touch.
     */
    private static boolean rectsTouch(RangeBase a, RangeBase b)
    {
        return a.getTop2() == b.getTop2() && a.getBottom() == b.getBottom()
                && b.overlaps(a.getTop2(),
                Math.max(0, a.getLeft() - 1),
                a.getBottom(),
                Math.min(a.getRight() + 1, 16383));

    }

    /** merge the range into the resident ranges.  Returns true if the
     * range was absorbed by an existing range or merged into one.
     */
	public boolean mergeRange(Range range, Mode mode)
	{
        // An empty region has nothing to merge into, so the first range added is always appended.
        if (size() <= 0 || mode == Mode.NONE) {
            return false;
        }

        boolean mergeOccurred = true;
        Range toAdd = range;

        // After each merge the scan restarts, because the enlarged range may now contain or touch
        // ranges it passed before, and because the list has just changed under the iterator.
        while (mergeOccurred) {
            mergeOccurred = false;
            Iterator ri = ranges.iterator();
            while (ri.hasNext()) {
                Range r = (Range)ri.next();
                // Skips the candidate itself when it is already in the list, as it is when called
                // from mergeAll.
                if (r == toAdd) continue;

                // if an existing range already contains the new range,
                // the new range is dropped

                if (r.containsRange(toAdd)) {

                    // remove the range toAdd if it is in the list

                    if (ranges.contains(toAdd)) {
                        removeRange(toAdd);
                    }

                    toAdd = null; break;
                } else if (toAdd.containsRange(r)

                        ||

                        mode != Mode.MERGE &&
                        (rangesTouch(toAdd, r) ||
                        rectsTouch(toAdd, r))) {

                    // The resident range grows to cover both and stays, while the candidate leaves
                    // the list. Example in NORMALIZE: with rows 0-4, cols 0-2 resident, adding
                    // rows 5-9, cols 0-2 grows the resident to rows 0-9, and the call returns
                    // true.
                    r.expandToInclude(toAdd);

                    if (ranges.contains(toAdd)) {
                        removeRange(toAdd);
                    }
                    toAdd = r;
                    mergeOccurred = true;
                    break;
                }
            }
        }

        // toAdd is null after absorption or the resident range after a merge, so any change from
        // the argument means the argument was not kept on its own.
        return toAdd != range;
    }

	public void mergeAll(Mode mode)
	{
        if (size() > 1 && mode != Mode.NONE) {
            // size() is read again on each pass because a merge can remove entries.
            for (int i = 0; i < size(); i++) {
                mergeRange(rangeAt(i), mode);
            }
        }
	}

    public void normalize() { mergeAll(Mode.NORMALIZE); }

    public void addRect(RangeBase range)
    {
        // Stores the caller's object itself, with no merging and no copy of its bounds.
        ranges.add((Object)range);
    }

    /**
     * Used by addRange for the merge test and returned by bounds(), so a rectangle from bounds()
     * changes on the next addRange or bounds call.
     */
    private final transient Range scratch = new Range();

    public Range addRange(int top, int left, int bottom, int right, Mode mode)
    {
        scratch.setBounds2(top, left, bottom, right);
        // scratch is never in the list, so a merge changes only resident ranges, and null tells
        // the caller that no new Range was made. With Mode.NONE, mergeRange returns false at once
        // and a new Range is always appended.
        if (mergeRange(scratch, mode)) return null;

        Range range = addNewRange();
        range.setBounds2(top, left, bottom, right);

        return range;
    }

    /**
     * The Default variants pass Mode.NONE, so they always append a new Range and never return
     * null.
     */
    public Range addRangeDefault(int top, int left, int bottom, int right)
    {
        return addRange(top, left, bottom, right, Mode.NONE);
    }

	public Range addCell(int row, int column, Mode mode)
	{
        return addRange(row, column, row, column, mode);
	}

    public Range addCellDefault(int row, int column)
    {
        return addCell(row, column, Mode.NONE);
    }

    public Range addRectMode(RangeBase range, Mode mode)
    {
        return addRange(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), mode);
    }

    public Range addRectDefault(RangeBase range)
    {
        return addRangeDefault(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight());
    }

	public void addAll(Region region, Mode mode)
	{
		for (int i = 0, n = region.size(); i < n; i++) {
			addRectMode(region.get(i), mode);
        }
	}

    public void addAllDefault(Region region)
    {
        addAll(region, Mode.NONE);
    }

    /**
     * With exact set, only the first range with the same bounds is removed. Otherwise each
     * overlapping range is removed. Its pieces from subtractRect are then appended at the end
     * without merging, except any piece equal to the overlap.
     */
    protected void subtract(RangeBase subtraction, boolean exact)
    {
        // Receives from clipTo the overlap of the subtraction with each range in turn.
        Range removed = new Range();

        for (int i = 0; i < size(); i++) {
            Range range = rangeAt(i);

            if (subtraction.sameBounds(range)) {
                removeRange(range);
                break;
            } else if (!exact) {
                if (!removed.clipTo(subtraction, range)) continue;

                removeRange(range);

                // A range lying wholly inside the subtraction is dropped with nothing added back.
                if (!subtraction.containsRange(range)) {
                    RangeArray subtracted = range.subtractRect(
                            removed.getTop2(), removed.getLeft(),
                            removed.getBottom(), removed.getRight());

                    for (int j = 0, m = subtracted.size(); j < m; j++) {
                        Range subRect = subtracted.getRange(j);
                        if (!subRect.sameBounds(removed)) addRectDefault(subRect);
                    }
                }

                // step back, since the removal shifted the following
                // ranges down by one
                i--;
            }
        }
    }

	public void subtractRect(RangeBase range)
	{
        subtract(range, false);
	}

	public final void removeAll()
	{
        ranges.clear();
    }

    /**
     * Neither clear nor removeAll touches sourceRanges.
     */
    public void clear()
    {
        removeAll();
        sheet = null;
    }

	/**
	 * Each range is tested alone, so an area covered only jointly by two ranges gives false.
	 */
	public boolean containsArea(int top, int left, int bottom, int right)
	{
		for (int i = 0, n = size(); i < n; i++) {
            if (ranges.getRange(i).containsBounds(top, left, bottom, right)) {
                return true;
            }
        }
		return false;
	}

    public boolean containsRect(RangeBase range)
    {
        return containsArea(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight());
    }

	public boolean containsCell(int row, int column)
	{
        return containsArea(row, column, row, column);
	}

    public void replaceWith(Region region)
    {
        // Bounds are copied into new Range objects without merging, so later changes to either
        // region leave the other alone.
        clear();
        sheet = region.sheet;
        this.addAllDefault(region);
    }

    /**
     * Order-sensitive: the same rectangles in another order give false.
     */
    public boolean sameAs(Region region)
    {
        int size = size();
        if (size == region.size()) {
            for (int i = 0; i < size; i++) {
                if (!ranges.getRange(i).sameBounds(region.ranges.getRange(i))) {
                    return false;
                }
            }
            return true;
        } else return false;
    }

	public final int size() { return ranges.size(); }
	public final Range rangeAt(int index) { return ranges.getRange(index); }

    public final RangeBase get(int i) { return ranges.getRange(i); }

	protected void removeRange(Range range) { ranges.remove(range); }
    protected boolean hasRect(RangeBase range) {
        return ranges.indexOfRect(range) >= 0;
    }
    public boolean includesRect(RangeBase range) {
        return ranges.indexOfIncluding(range) >= 0;
    }

	public Sheet2 sheet;
	/**
	 * ranges is the live list; sourceRanges is filled only by copy, when the context records
	 * sources.
	 */
	private final RangeArray ranges, sourceRanges;

    public static void writeRanges(RangeArray ranges, StringSink sb, boolean absoluteRow, boolean absoluteColumn,
                                   Sheet2 sheet, com.mirafen.collation.CollationSource.Settings cc, String defaultSheetName)
    {
        // Clears sb first, then writes each range as an optional '@', default name and '!', then
        // the quoted sheet name and '!' when sheet is set, then the area. Both prefixes can appear
        // together. For example, with a sheet named Data, two ranges and a comma separator, the
        // text is the quoted name, the first area, a comma, the quoted name and the second area.
        char separator = cc.listSeparator;

        sb.clear();
        for (int i = 0, n = ranges.size(); i < n; i++) {
            Range range = ranges.getRange(i);
            if (sb.length != 0) sb.append(separator);

            if (defaultSheetName != null) {
                sb.append('@');
                sb.appendText(defaultSheetName);
                sb.append('!');
            }

            if (sheet != null) {
                sb.append('\'');
                sb.appendText(sheet.getName());
                sb.append('\'');
                sb.append('!');
            }

            // with a default sheet name only the top-left cell is written
            if (defaultSheetName != null) {
                CellReferenceUtil.appendArea(range.getTop2(), range.getLeft(), range.getTop2(), range.getLeft(), absoluteRow, absoluteColumn, absoluteRow, absoluteColumn, false, sb);
            } else {
                // The same row and column flags apply to both corners of the area.
                CellReferenceUtil.appendArea(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), absoluteRow, absoluteColumn, absoluteRow, absoluteColumn, false, sb);
            }
        }
    }

    /**
     * Replaces every range with one new range and sets the sheet; sourceRanges is left as it is.
     */
    public final Range setSheetRange(Sheet2 sheet2, int top, int left, int bottom, int right)
	{
		sheet = sheet2;

        ranges.clear();
        Range range = addNewRange();
        range.setBounds2(top, left, bottom, right);
        return range;
    }

    public final Range resetRange(int top, int left, int bottom, int right)
    {
        return setSheetRange(sheet, top, left, bottom, right);
    }

	public boolean overlaps(int top, int left, int bottom, int right)
	{
		for (int i = 0, n = size(); i < n; i++) {
            if (ranges.getRange(i).overlaps(top, left, bottom, right)) {
                return true;
            }
        }
		return false;
	}

    public RangeBase bounds()
    {
        // An empty region therefore reports the single cell at row 0, column 0; otherwise the
        // first range is copied in and each later one widens it.
        scratch.setCell(0, 0);

        for (int i = 0, n = size(); i < n; i++) {
            RangeBase r = get(i);
            if (i == 0) scratch.assignFrom(r);
            else scratch.expandToInclude(r);
        }

        return scratch;
    }

	public String toString()
	{
		final StringBuffer buffer = new StringBuffer();

        for (int i = 0, n = size(); i < n; i++) {
        	if (i > 0) buffer.append(";");
            buffer.append(rangeAt(i));
        }

        if (buffer.length() == 0) buffer.append("EMPTY REGION");
		return buffer.toString();
	}
}
