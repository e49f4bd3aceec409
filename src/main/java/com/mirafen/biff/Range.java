/*
 * Rectangle of cells with inclusive top, left, bottom and right bounds, checked against a sheet of
 * rows 0..1048575 and columns 0..16383. It offers containment and overlap tests, plus operations
 * that rewrite the receiver in place: clipTo and intersects keep the overlap, setUnion keeps the
 * bounding box, and shift and the clamps move or trim bounds. subtract cuts a range into at most
 * four pieces through a static buffer shared by every Range. The coordinate methods map bounds
 * through RegionFactory so a SpatialIndex can measure areas. RangeArray keeps a typed list of
 * ranges with lookups by bounds.
 */
package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.SpatialIndex;
import com.mirafen.textlayout.Rect;

/**
 * Range object.
 */

public class Range extends RangeBase implements RangeLike, RegionFactory.RegionHolder, CellArray {

    /**
     * Inclusive bounds: a single cell has top == bottom and left == right, so (2,3,2,3) is one
     * cell. Setters store values as given; isInvalid and isEmpty report inverted or out-of-sheet
     * bounds.
     */
    private int left, right;
    private int top, bottom;

    /**
     * Typed list over NestedArray: the base class is built with Range.class and setItems mirrors
     * its item array into ranges, so getRange and the lookups read the current items without
     * casting each one.
     */
    public static class RangeArray extends NestedArray {
        private Range ranges[];

        @Override
        public CellArray newInstance(CopyInfo dst) {
            return new RangeArray();
        }

        @Override
        protected void setItems(Object src[]) {
            // The base class stores the array first; ranges then refers to that same array, and
            // the cast succeeds only when it was created as a Range[].
            super.setItems(src);
            ranges = (Range[]) src;
        }

        public Range getRange(int index) {
            return ranges[index];
        }

        /** the index of the range with the same bounds as range, -1 when there is none */
        public int indexOfRect(RangeBase range) {
            // Entries up to size() are checked and null entries skipped; bounds are compared
            // exactly and the first match wins.
            for (int i = 0; i < size(); i++) {
                if (ranges[i] != null && ranges[i].equalsRange(range))
                    return i;
            }
            return -1;
        }

        /** the index of the first range that holds all of range, -1 when there is none */
        public int indexOfIncluding(RangeBase range) {
            for (int i = 0; i < size(); i++) {
                if (ranges[i] != null && ranges[i].containsRange(range))
                    return i;
            }
            return -1;
        }

        public RangeArray() {
            super(Range.class);
        }
    }

    /**
     * Moves the rows by dt and the columns by dl, but a range spanning every row or every column
     * keeps that axis. A move past zero pins the range at 0 and keeps its size: top 2, bottom 5
     * with dt -4 gives top -2, bottom 1, then bottom 3, top 0.
     */
    public void shift(int dt, int dl) {
        if (!isAllRows()) {
            top += dt;
            bottom += dt;
            if (top < 0) {
                bottom -= top;
                top = 0;
            }
        }
        if (!isAllColumns()) {
            left += dl;
            right += dl;
            if (left < 0) {
                right -= left;
                left = 0;
            }
        }
    }

    /**
     * Casts r, so any RangeBase other than a Range throws ClassCastException.
     */
    @Override
    public boolean equalsRange(RangeBase r) {
        return sameBounds((Range) r);
    }

    @Override
    public boolean sameBounds(Range r) {
        return top == r.top && left == r.left && bottom == r.bottom && right == r.right;
    }

    public boolean hasBounds(int t, int l, int b, int r) {
        return top == t && left == l && bottom == b && right == r;
    }

    /**
     * For an ordered rectangle the two corners decide containment: (2,2,4,4) lies in (0,0,9,9)
     * because both (2,2) and (4,4) do.
     */
    public boolean containsBounds(int t, int l, int b, int r) {
        return containsCell(t, l) && containsCell(b, r);
    }
    
    public boolean containsRange(RangeBase r) {
        return containsRange((Range) r);
    }
    
    @Override
    public boolean containsRange(Range r) {
        return containsBounds(r.top, r.left, r.bottom, r.right);        
    }

    /**
     * True only when the list is non-empty and each item has exactly this range's bounds; an empty
     * list gives false.
     */
    @Override
    public boolean containsAll(ItemList l2) {
        int count = l2.size();
        for (int i = 0; i < count; i++) {
            if (!equalsRange(l2.get(i)))
                return false;
        }
        return count > 0;
    }

    @Override
    public boolean containsCell(Cell2 cell) {
        return containsCell(cell.row, cell.col);
    }

    @Override
    public boolean containsCell(int row0, int col0) {
        return containsPoint(top, left, bottom, right, row0, col0);
    }

    /**
     * All four bounds are inclusive: the range (0,0,2,2) holds the point (2,2) but not (3,2).
     */
    public static boolean containsPoint(int top, int left, int bottom, int right, int row0, int col0) {
        if (col0 < left)
            return false;
        if (col0 > right)
            return false;
        if (row0 < top)
            return false;
        if (row0 > bottom)
            return false;
        return true;
    }

    /**
     * True only when this range lies within the given bounds, e.g. (2,2,3,3) inside (0,0,9,9); a
     * range that reaches past any edge gives false even if the two share cells.
     */
    public boolean overlapsRange(int t, int l, int b, int r) {
        if (top < t)
            return false;
        if (left < l)
            return false;
        if (bottom > b)
            return false;
        if (right > r)
            return false;
        return true;
    }

    public void assignFrom(RangeBase r1) {
        assignFrom((Range) r1);
    }

    public void assignFrom(Range r1) {
        top = r1.top;
        left = r1.left;
        bottom = r1.bottom;
        right = r1.right;
    }

    @Override
    public final int getLeft() {
        return left;
    }

    @Override
    public final int getRight() {
        return right;
    }

    /**
     * Inclusive count: left 2 and right 4 give 3 columns; an inverted range gives zero or less.
     */
    @Override
    public int getColumnCount() {
        return right - left + 1;
    }
    
    @Override
    public int getRowCount() {
        return bottom - top + 1;
    }

    @Override
    public final int getTop2() {
        return top;
    }

    @Override
    public final int getBottom() {
        return bottom;
    }

    /**
     * Not just a test: clipTo writes the overlap into this range, so callers that need the old
     * bounds must copy first.
     */
    public boolean intersects(RangeBase r2) {
        return clipTo(this, (Range) r2);
    }

    public boolean intersects(Range r2) {
        return clipTo(this, r2);
    }

    public boolean clipTo(RangeBase r1, RangeBase r2) {
        return clipTo((Range) r1, (Range) r2);
    }

    public boolean clipTo(Range r1, Range r2) {
        return clipTo(r1, r2.top, r2.left, r2.bottom, r2.right);
    }

    /**
     * Writes into this range the larger of each start bound and the smaller of each end bound,
     * i.e. the overlap of r1 with the given bounds. r1 may be this range, since each field is read
     * before it is written. Returns false when the result is inverted or leaves the sheet.
     */
    public boolean clipTo(Range r1, int t, int l, int b, int r) {
        left = (r1.left <= l) ? l : r1.left;
        right = (r1.right >= r) ? r : r1.right;
        top = (r1.top <= t) ? t : r1.top;
        bottom = (r1.bottom >= b) ? b : r1.bottom;
        return !isInvalid();
    }

    /**
     * Inclusive test: ranges sharing just one edge cell overlap, e.g. (0,0,2,2) and (2,2,5,5) meet
     * at (2,2), while (0,0,2,2) and (3,0,4,2) do not.
     */
    public static boolean overlaps(int t1, int l1, int b1, int r1, int t2, int l2, int b2, int r2) {
        if (t1 > b2)
            return false; // entirely above
        if (b1 < t2)
            return false; // entirely below
        if (l1 > r2)
            return false; // entirely left
        if (r1 < l2)
            return false; // entirely right
        return true; // overlap
    }

    @Override
    public boolean overlaps(int t2, int l2, int b2, int r2) {
        return overlaps(top, left, bottom, right, t2, l2, b2, r2);
    }

    @Override
    public boolean overlaps(RangeBase r2) {
        return overlaps((Range) r2);
    }

    @Override
    public boolean overlaps(Range r2) {
        return overlaps(r2.top, r2.left, r2.bottom, r2.right);
    }

    // 1048575 and 16383 are the last row and column indexes of a sheet
    public boolean isInvalid() {
        return top < 0 || top > bottom || bottom > 1048575 || left < 0 || left > right
                || right > 16383;
    }

    /**
     * Needs more than one row and more than one column, so a 1x5 strip gives false even though it
     * holds five cells.
     */
    public boolean isMultiCell() {
        return (getRowCount() > 1) && (getColumnCount() > 1);
    }

    @Override
    public boolean isSingleCell() {
        return (top == bottom) && (left == right);
    }

    public boolean isSingleColumn() {
        return (left == right);
    }

    public boolean isSingleRow() {
        return top == bottom;
    }
    
    /**
     * A span of exactly 1048576 rows, the whole sheet height; shift leaves the rows of such a
     * range where they are.
     */
    @Override
    public boolean isAllRows() {
        return getRowCount() == 1048576;
    }
    
    @Override
    public boolean isAllColumns() {
        return getColumnCount() == 16384;
    }

    @Override
    public boolean isWholeSheet() {
        return isAllRows() & isAllColumns();
    }

    /**
     * Swaps each inverted pair so top <= bottom and left <= right, e.g. (5,1,2,3) becomes
     * (2,1,5,3).
     */
    public void normalize() {
        if (top > bottom)
            swapTopBottom();
        if (left > right)
            swapLeftRight();
    }

    public void setCell(int row, int col) {
        top = bottom = row;
        left = right = col;
    }

    public void setBounds2(int top0, int left0, int bottom0, int right0) {
        top = top0;
        left = left0;
        bottom = bottom0;
        right = right0;
    }

    public void setCorners(Cell2 topLeft, Cell2 bottomRight) {
        top = topLeft.row;
        left = topLeft.col;
        bottom = bottomRight.row;
        right = bottomRight.col;
    }

    /**
     * The column is read through getTop, which Cell2 implements as its column.
     */
    public void setCell(Position pos) {
        top = bottom = pos.getRow();
        left = right = pos.getTop();
    }

    public void setLeft2(int col) {
        left = col;
    }

    public void setLeft(int col) {
        left = col;
    }

    public void setTop(int row) {
        top = row;
    }

    /**
     * Sets the bounds given by columns and rows: left and right column, top and bottom row.
     */
    public void setBounds(int left0, int top0, int right0, int bottom0) {
        setBounds2(top0, left0, bottom0, right0);
    }

    public void setRight(int col) {
        right = col;
    }

    public void setColumn(int col) {
        left = right = col;
    }

    public void setColumns(int left0, int right0) {
        left = left0;
        right = right0;
    }

    public final void setTop2(int i) {
        top = i;
    }

    public final void setBottom(int i) {
        bottom = i;
    }
    
    public void setRow(int row) {
        top = bottom = row;
    }
    
    public void setRows(int top0, int bottom0) {
        top = top0;
        bottom = bottom0;
    }

    @Override
    public Range[] subtract(Range r2) {
        Range r[];
        // buffer is one static array shared by every Range, so the lock keeps concurrent calls
        // from overwriting each other's pieces, and each piece is copied into a new Range before
        // the lock is released.
        synchronized (buffer) {
            int target = subtractInto(r2, buffer);
            r = new Range[target];
            for (int i = 0; i < target; i++)
                r[i] = new Range(buffer[i]);
        }
        return r;
    }

    /**
     * Writes what is left of this range after removing r2 into out, at most four
     * pieces: above, left of, right of and below the overlap. Returns the number of pieces.
     */
    public int subtractInto(Range r2, Range out[]) {
        // Example: this (0,0,9,9) minus (3,4,5,6) gives above (0,0,2,9), left (3,0,5,3), right
        // (3,7,5,9) and below (6,0,9,9), returning 4. Without overlap it returns 1 with out[0] a
        // copy of this range; if r2 covers all of it, 0. out must hold at least four non-null
        // ranges.
        int target = 1;
        Range r1 = new Range(this);
        out[0].assignFrom(this);
        Range r3 = new Range();
        boolean bound = r3.clipTo(r1, r2);

        if (bound) {

            // Only an above piece keeps out[0]; otherwise target drops to 0 so the next piece
            // overwrites the copy of this range.
            if (r1.getTop2() < r3.getTop2()) {
                out[0].setBottom(r3.getTop2() - 1); // above
            } else {
                target = 0;
            }
            if (r1.getLeft() < r3.getLeft())
                out[target++].setBounds2(r3.getTop2(), r1.getLeft(), r3.getBottom(), r3.getLeft() - 1); // left
            if (r1.getRight() > r3.getRight())
                out[target++].setBounds2(r3.getTop2(), r3.getRight() + 1, r3.getBottom(), r1.getRight()); // right
            if (r1.getBottom() > r3.getBottom())
                out[target++].setBounds2(r3.getBottom() + 1, r1.getLeft(), r1.getBottom(), r1.getRight()); // below
        }

        return target;
    }

    /**
     * Scratch space for subtract, guarded by synchronizing on the array itself.
     */
    private static Range buffer[] = { new Range(), new Range(), new Range(), new Range() };

    public Range() {
    }

    protected Range(Range src, CopyInfo dst) {
        super(src, dst);
    }

    public Range(RangeBase src) {
        this((Range) src);
    }

    public Range(Range src) {
        top = src.top;
        left = src.left;
        bottom = src.bottom;
        right = src.right;
    }

    public Range(int top0, int left0, int bottom0, int right0) {
        this.top = top0;
        this.left = left0;
        this.bottom = bottom0;
        this.right = right0;
    }

    public Range(int row, int col) {
        top = bottom = row;
        left = right = col;
    }

    public Range(Cell2 cell) {
        top = bottom = cell.row;
        left = right = cell.col;
    }

    // ::Transpose
    public void transpose() {
        // Swaps row and column bounds: (1,2,3,4) as (top,left,bottom,right) becomes (2,1,4,3).
        int i;
        i = top;
        top = left;
        left = i;
        i = bottom;
        bottom = right;
        right = i;
    }

    public void expandToInclude(RangeBase r) {
        setUnion(this, r);
    }

    public void expandToIncludeRect(int t, int l, int b, int r) {
        setUnion(this, t, l, b, r);
    }

    public void setUnion(RangeBase r1, RangeBase r2) {
        setUnion((Range) r1, (Range) r2);
    }

    public void setUnion(Range r1, Range r2) {
        setUnion(r1, r2.getTop2(), r2.getLeft(), r2.getBottom(), r2.getRight());
    }

    /**
     * Writes the bounding box of r1 and the given bounds; r1 may be this range. (0,0,1,1) with
     * (5,3,6,4) gives (0,0,6,4), which includes cells in neither.
     */
    public void setUnion(Range r1, int t, int l, int b, int r) {
        left = (r1.getLeft() >= l) ? l : r1.getLeft();
        right = (r1.getRight() <= r) ? r : r1.getRight();
        top = (r1.getTop2() >= t) ? t : r1.getTop2();
        bottom = (r1.getBottom() <= b) ? b : r1.getBottom();
    }

    void swapTopBottom() {
        int c;
        c = top;
        top = bottom;
        bottom = c;
    }

    void swapLeftRight() {
        int c;
        c = left;
        left = right;
        right = c;
    }

    /**
     * Moves each coordinate of cell into this range independently, reading and writing its column
     * through getTop and setCol; a cell already inside is unchanged.
     */
    @Override
    public void clampCell(Cell2 cell) {
        if (cell.getRow() < top)
            cell.setRow(top);
        else if (cell.getRow() > bottom)
            cell.setRow(bottom);
        if (cell.getTop() < left)
            cell.setCol(left);
        else if (cell.getTop() > right)
            cell.setCol(right);
    }

    @Override
    public String toString() {
        StringSink sb = new StringSink();
        // Builds the area text through CellReferenceUtil with every flag passed as false.
        CellReferenceUtil.appendArea(top, left, bottom, right, false, false, false, false, false, sb);
        return sb.toString();
    }

    /**
     * Both SpatialIndex callbacks do nothing for a plain range.
     */
    public void onUpdate(SpatialIndex index) {

    }

    public void onRefresh(SpatialIndex index) {

    }

    /**
     * Left and top go through RegionFactory's index conversions and right and bottom through its
     * end conversions; every area and Rect method below works on these values, not on raw cell
     * indexes.
     */
    protected long getLeftCoord() {
        return RegionFactory.toColumnIndex(left);
    }

    protected long getTopCoord() {
        return RegionFactory.toRowIndex(top);
    }

    protected long getRightCoord() {
        return RegionFactory.toColumnEnd(right); 
    }

    protected long getBottomCoord() {
        return RegionFactory.toRowEnd(bottom);
    }

    public SpatialIndex.Entry.Anchor getAnchor() {
        return null;
    }

    public SpatialIndex.Entry.Anchor getAnchorType() {
        return null;
    }

    /**
     * with must be a RegionFactory.RegionHolder; the result is the area of the box enclosing both
     * ranges in coordinate space.
     */
    public long unionArea(SpatialIndex.Entry with) {
        Range r2 = ((RegionFactory.RegionHolder) with).getRegion();
        long l = Math.min(getLeftCoord(), r2.getLeftCoord());
        long t = Math.min(getTopCoord(), r2.getTopCoord());
        long r = Math.max(getRightCoord(), r2.getRightCoord());
        long b = Math.max(getBottomCoord(), r2.getBottomCoord());
        return (r - l) * (b - t);
    }

    /**
     * Returns 0 when the boxes are apart; boxes that only touch give zero width or height and so
     * zero area as well.
     */
    public long intersectionArea(SpatialIndex.Entry with) {
        Range r2 = ((RegionFactory.RegionHolder) with).getRegion();
        long l = Math.max(getLeftCoord(), r2.getLeftCoord());
        long t = Math.max(getTopCoord(), r2.getTopCoord());
        long r = Math.min(getRightCoord(), r2.getRightCoord());
        long b = Math.min(getBottomCoord(), r2.getBottomCoord());
        if ((r < l) || (b < t))
            return 0L;
        return (r - l) * (b - t);
    }

    public long getArea() {
        return (getRightCoord() - getLeftCoord()) * (getBottomCoord() - getTopCoord());
    }

    /**
     * Coordinates are long but Rect takes int, so each is narrowed by a cast.
     */
    public void writeBounds(Rect r) {
        r.left = (int) getLeftCoord();
        r.top = (int) getTopCoord();
        r.right = (int) getRightCoord();
        r.bottom = (int) getBottomCoord();
    }

    public long unionAreaWith(Rect with) {
        long l = Math.min(getLeftCoord(), with.left);
        long t = Math.min(getTopCoord(), with.top);
        long r = Math.max(getRightCoord(), with.right);
        long b = Math.max(getBottomCoord(), with.bottom);
        return (r - l) * (b - t);
    }

    public void growToInclude(Rect with) {
        with.left = (int) Math.min(with.left, getLeftCoord());
        with.top = (int) Math.min(with.top, getTopCoord());
        with.right = (int) Math.max(with.right, getRightCoord());
        with.bottom = (int) Math.max(with.bottom, getBottomCoord());
    }

    /**
     * Strict comparisons: a Rect that only touches an edge of this range does not count as
     * intersecting.
     */
    public boolean intersectsRect(Rect rect) {
        return (rect.left < getRightCoord()) && (rect.top < getBottomCoord()) && (rect.right > getLeftCoord())
                && (rect.bottom > getTopCoord());
    }

    /**
     * True when the given Rect encloses this range, with edges allowed to coincide.
     */
    public boolean containsRect(Rect with) {
        return (with.left <= getLeftCoord()) && (with.top <= getTopCoord()) && (with.right >= getRightCoord())
                && (with.bottom >= getBottomCoord());
    }

    /**
     * Returns this object itself, so changes made through the holder change this range.
     */
    public Range getRegion() {
        return this;
    }

    /**
     * Splits this range around the given block. Example: this (0,0,9,9) and block (3,4,5,6) give
     * left (0,0,9,3), right (0,7,9,9), top (0,4,2,6), bottom (6,4,9,6) and the block itself, five
     * ranges that tile this range. A block that misses this range yields an empty array.
     */
    public Range.RangeArray subtractRect(int t, int l, int b, int r) {
        RangeArray result = new RangeArray();
        Range shape = new Range(t, l, b, r);
        // shape.intersects(this) also cuts shape down to its overlap with this range, so the
        // strips below and the last piece use the clipped bounds: block (3,4,12,6) becomes
        // (3,4,9,6) and no bottom strip is made.
        if (shape.intersects(this)) {
            if ((shape.getLeft() > this.getLeft()) && (shape.getLeft() <= this.getRight())) {
                result.add(new Range(this.getTop2(), this.getLeft(), this.getBottom(), shape.getLeft() - 1));
            }
            if ((shape.getRight() >= this.getLeft()) && (shape.getRight() < this.getRight())) {
                result.add(new Range(this.getTop2(), shape.getRight() + 1, this.getBottom(), this.getRight()));
            }
            if ((shape.getTop2() > this.getTop2()) && (shape.getTop2() <= this.getBottom())) {
                result.add(new Range(this.getTop2(), shape.getLeft(), shape.getTop2() - 1, shape.getRight()));
            }
            if ((shape.getBottom() >= this.getTop2()) && (shape.getBottom() < this.getBottom())) {
                result.add(new Range(shape.getBottom() + 1, shape.getLeft(), this.getBottom(), shape.getRight()));
            }
            if (containsRange(shape)) {
                result.add(new Range(shape));
            }
        }
        return result;
    }

    /**
     * Index 0 sets the top row and 1 the bottom row; any other index throws AssertionError.
     */
    public void setRowAt(int index, int row) {
        switch (index) {
            case 0:
                top = row;
                break;
            case 1:
                bottom = row;
                break;
            default:
                throw new AssertionError();
        }
    }

    public void setColumnAt(int index, int col) {
        switch (index) {
            case 0:
                left = col;
                break;
            case 1:
                right = col;
                break;
            default:
                throw new AssertionError();
        }
    }

    public void clear() {
    }

    public void shrink() {
    }

    /**
     * newInstance supplies an empty Range and copy fills in the four bounds; clone funnels through
     * here.
     */
    protected CopyableValue cloneWith(CopyInfo dst) {
        CellArray v = newInstance(dst);
        v.copy(this, dst);
        return v;
    }

    @Override
    public final CopyableValue clone(CopyInfo dst) {
        return cloneWith(dst);
    }

    public CellArray newInstance(CopyInfo dst) {
        return new Range();
    }

    public void copy(CopyableValue src, CopyInfo dst) {
        Range o = (Range) src;
        this.top = o.top;
        this.left = o.left;
        this.bottom = o.bottom;
        this.right = o.right;
    }

    /**
     * Only tests equality: 0 for identical bounds and 1 otherwise, so it gives no ordering.
     */
    @Override
    public int compare(CopyableValue src, CopyInfo dst) {
        Range o = (Range) src;
        return this.top == o.top && this.left == o.left && this.bottom == o.bottom && this.right == o.right ? 0 : 1;
    }

    /**
     * Clamps each bound on its own into rows 0..1048575 and columns 0..16383; it does not reorder,
     * so an inverted range stays inverted.
     */
    public void clampToSheet() {
        if (this.top < 0)
            top = 0;
        else if (this.top > 1048575)
            top = 1048575;
        
        if (this.bottom < 0)
            bottom = 0;
        else if (this.bottom > 1048575)
            bottom = 1048575;
        
        if (this.left < 0)
            left = 0;
        else if (this.left > 16383)
            left = 16383;
        
        if (this.right < 0)
            right = 0;
        else if (this.right > 16383)
            right = 16383;
    }    

    /**
     * Like clampToSheet but with caller limits, which act as inclusive last indexes: with
     * sheetRows 99, a bottom of 150 becomes 99.
     */
    public void clampTo(int sheetRows, int sheetCols) {
        if (this.top < 0)
            top = 0;
        else if (this.top > sheetRows)
            top = sheetRows;
        
        if (this.bottom < 0)
            bottom = 0;
        else if (this.bottom > sheetRows)
            bottom = sheetRows;
        
        if (this.left < 0)
            left = 0;
        else if (this.left > sheetCols)
            left = sheetCols;
        
        if (this.right < 0)
            right = 0;
        else if (this.right > sheetCols)
            right = sheetCols;
    }    

    /*
     * The names other callers use for the same operations.
     */

    public int getRow1() {
        return top;
    }

    public int getCol1() {
        return left;
    }

    public int getRow2() {
        return bottom;
    }

    public int getCol2() {
        return right;
    }

    public boolean contains(int row, int col) {
        return containsCell(row, col);
    }

    public boolean contains(Cell2 cell) {
        return containsCell(cell);
    }

    public boolean contains(RangeBase r) {
        return containsRange(r);
    }

    public boolean covers(int row, int col) {
        return containsCell(row, col);
    }

    /**
     * Only tests overlap and leaves this range untouched, unlike intersects(Range).
     */
    public boolean intersects(int t, int l, int b, int r) {
        return overlaps(t, l, b, r);
    }

    /**
     * Cuts this range down to its intersection with r; false (and this range unchanged) when they
     * do not overlap.
     */
    public boolean intersect(Range r) {
        return clipTo(this, r);
    }

    /**
     * Sets the bounds: first row, first column, last row, last column.
     */
    public void set(int top0, int left0, int bottom0, int right0) {
        setBounds2(top0, left0, bottom0, right0);
    }

    public void set(RangeBase r) {
        assignFrom(r);
    }

    public void assign(RangeBase r) {
        assignFrom(r);
    }

    /**
     * True when the range holds no cell (an inverted or unset range).
     */
    @Override
    public boolean isEmpty() {
        // Unlike isInvalid, this ignores the upper sheet limits, so a range past the last row
        // still counts as not empty.
        return top > bottom || left > right || top < 0 || left < 0;
    }

}
