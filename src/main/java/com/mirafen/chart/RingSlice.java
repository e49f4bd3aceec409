/*
 * One spoke of a ring group. setAngle fixes the spoke's direction and takes its origin and length
 * from the group's bounds. setBoundsAtAngle turns a value into a pixel point along the spoke. The
 * layout hooks place one point on this slice and, for pairs, the matching point on the next slice,
 * which wraps to the first after the last.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.numeric.MathUtil;

class RingSlice extends RingItem {

    double angle;
    private RingGroup ring;

    RingSlice(RingGroup ring) {
        super(ring.sheet);
        this.ring = ring;
    }

    /**
     * Acts only when ready and at least one span exists. The last span rectangle is clipped into
     * the drawer clip, offset by the drawer offsets and intersected into r, and then the drawer is
     * reset.
     */
    public void applyClip(ClipRect r) {
        super.applyClip(r);
        if (this.ready) {
            Rect rect = this.getLastBounds();
            if (rect != null) {
                ClipRect s = this.drawer.getClip();
                rect.clipTo(s);
                s.offset(this.drawer.offsetX, this.drawer.offsetY);
                r.intersect(s);
                this.drawer.reset();
            }
        }
    }

    public boolean acceptsType(short s) {
        return s == 1;
    }

    public ItemHandle createHandle() {
        return new SliceHandle(this);
    }

    public Rect createBounds() {
        return new Rect();
    }

    public HitInfo getHitInfo() {
        return null;
    }

    /**
     * j1 lands on this slice and j2 on the next one; both are clamped.
     */
    public void layoutAtAngle(Point2 j1, Point2 j2, double d1, boolean flag0) {
        setBoundsAtAngle(j1, d1, true);
        this.ring.getNextSlice(this).
                setBoundsAtAngle(j2, d1, true);
    }

    public void layoutForIndex(Point2 j1, Point2 j2, int i, boolean flag0, boolean flag1) {
        setBoundsForIndex(j1, i, flag1);
        this.ring.getNextSlice(this).
                setBoundsForIndex(j2, i, flag1);
    }

    public void layoutForCell(Point2 j, int i, int j1) {
        setBoundsForIndex(j, i, true);
    }

    /**
     * Adds the drawer's horizontal offset to the measured size.
     */
    public int measure(SizeProvider i) {
        return measureSize(i,true) + this.drawer.offsetX ;
    }

    /**
     * Every slice of a group reports the same size: the width of the group's bounds.
     */
    public int getItemSize() {
        return this.ring.bounds.getWidth();
    }

    /**
     * j2 is projected from j1 along the angle only for index above 0 and a nonzero flag0.
     * Otherwise it equals j1.
     */
    public void layoutSpan(Point2 j1, Point2 j2, int i, int k1, short flag0, boolean flag2) {
        this.setBoundsForIndex(j1, i, flag2);
        if (i > 0 && flag0 != 0) {
            CellCalc.projectPoint(j1.x, j1.y, k1, this.angle, j1, j2);
        } else {
            j2.set(j1.x, j1.y);
        }
    }

    public void prepareDraw(SizeProvider i, Point2 j) {
    }

    public boolean isFixedSize() {
        return false;
    }

    public boolean isDirty() {
        return isStale();
    }

    public boolean isCurrentVisible() {
        return super.isCurrentVisible() && this.ring.isFirstSlice(this);
    }

    public boolean isClipped() {
        return false;
    }

    /**
     * Stale whenever its group is not the chart's first group. isDirty mirrors this.
     */
    public boolean isStale() {
        return !this.ring.isActive();
    }

    public boolean isHighlighted() {
        return false;
    }

    public boolean isSolid() {
        return true;
    }

    public boolean isMovable() {
        return true;
    }

    public boolean isPrintable() {
        return this.rangeData.isPrintable();
    }

    /**
     * Also requires that the A or B state, picked by flag, is not locked.
     */
    public boolean hasVisibleBounds(boolean flag) {
        LayoutState state = flag ? this.rangeData.getStateA() : this.rangeData.getStateB();
        return super.hasVisibleBounds(flag) && !state.isLocked();
    }

    Rect getLastBounds() {
        int i = getSpanCount();
        return i <= 0 ? null : getRectAt(i - 1);
    }

    /**
     * The converted value scales the item size and rounds to a distance. Example: 0.5 with size
     * 200 gives 100 pixels from the bounds origin along the angle. With flag set, each coordinate
     * is clamped to the bounds range.
     */
    void setBoundsAtAngle(Point2 j, double d1, boolean flag) {
        int i1 = (int) (this.object.convertValue(d1, flag) * getItemSize() + 0.5);
        int j1 = toPixelX(i1);
        int k1 = toPixelY(i1);
        if (flag) {
            j1 = MathUtil.clampInt(this.bounds.getMinX(), j1, this.bounds.getMaxX());
            k1 = MathUtil.clampInt(this.bounds.getMinY(), k1, this.bounds.getMaxY());
        }

        j.x = j1;
        j.y = k1;
    }

    /**
     * left and top must be set before width and height, because toPixelX and toPixelY add them.
     * Width and height therefore hold the absolute pixel coordinates of the spoke's tip.
     */
    void setAngle(double d1) {
        this.angle = d1;
        ClipRect s = this.ring.bounds;
        int i = s.getWidth();
        this.bounds.left = s.getLeft();
        this.bounds.top = s.getTop();
        this.bounds.width = this.toPixelX(i);
        this.bounds.height = this.toPixelY(i);
    }

    boolean canEdit() {
        return false;
    }

    /**
     * flag picks the number in cell i of block 0; otherwise the value comes from the sheet bounds
     * at i. The point is always clamped.
     */
    private void setBoundsForIndex(Point2 j, int i, boolean flag) {
        double d1 = flag ? this.object.getCell(0, i).getNumber() : this.object.getSheetBounds().getValue(i);
        setBoundsAtAngle(j, d1, true);
    }

    /**
     * The polar offset is added to the bounds origin and rounded by adding 0.5 and truncating.
     */
    private int toPixelX(int i) {
        return (int) (this.bounds.left + CellCalc.polarX(i, this.angle) + 0.5);
    }

    private int toPixelY(int i) {
        return (int) (this.bounds.top + CellCalc.polarY(i, this.angle) + 0.5);
    }
}
