/*
 * Draws the labels that belong to a whole ring group rather than a single slice. It has no handle,
 * bounds or hit info, and its layout hooks do nothing. Once ready and enabled, onDraw draws the
 * ring layer and the entry labels. paintCells places each entry next to the slice with the same
 * index, pushed out by the drawer offsets along that slice's angle.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.ShapeCollector;

class RingGroupOverlay extends RingItem {

    private RingGroup ring;

    RingGroupOverlay(RingGroup ring) {
        super(ring.sheet);
        this.ring = ring;
    }

    public boolean acceptsType(short s) {
        return s == 0;
    }

    public ItemHandle createHandle() {
        return null;
    }

    public Rect createBounds() {
        return null;
    }

    public HitInfo getHitInfo() {
        return null;
    }

    public void layoutAtAngle(Point2 j1, Point2 j2, double d1, boolean flag0) {
        //ignore
    }

    public void layoutForIndex(Point2 j1, Point2 j2, int i, boolean flag0, boolean flag1) {
        //ignore
    }

    public void layoutForCell(Point2 j, int i, int j1) {
        //ignore
    }

    public void layoutSpan(Point2 j1, Point2 j2, int i, int k1, short flag0, boolean flag2) {
        //ignore
    }

    public void prepareDraw(SizeProvider i, Point2 j) {
    }

    /**
     * syncState runs first so that ready and enabled are current before the check.
     */
    public void onDraw(SizeProvider i) {
        syncState();
        if (this.ready && this.enabled) {
            this.drawer.drawRingLayer(i, getLayoutModel());
            drawLabels(i);
        }
    }

    public boolean isFixedSize() {
        return false;
    }

    public boolean isDirty() {
        return false;
    }

    /**
     * Visible only for the chart's first group, and only when the sheet has a visible current row.
     */
    public boolean isCurrentVisible() {
        if (this.ring.isActive()) {
            Block row = this.ring.getSheetView().getCurrentRow();
            if (row != null) {
                return row.isVisible();
            }
        }
        return false;
    }

    public boolean isClipped() {
        return false;
    }

    public boolean isStale() {
        return false;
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
        return this.ring.isActive();
    }

    /**
     * Entry k is placed from slice k's bounds, size and angle. The drawer offsets are projected
     * along that angle and rounded by adding 0.5 and truncating. So 2.6 becomes 3, while -2.7
     * becomes -2 because truncation goes toward zero.
     */
    public void paintCells(SizeProvider i, boolean flag) {
        if (this.ready && this.enabled) {
            EntryList entries = this.getEntries();
            int l1 = entries.size();
            for (int k = 0; k < l1; k++) {
                RingSlice slice = this.ring.getSlice(k);
                Rect rect = slice.bounds;
                int left = rect.left;
                int top = rect.top;
                int width = rect.width;
                int height = rect.height;
                int size = slice.getItemSize();
                double angle = slice.angle;
                int dx = (int) (CellCalc.polarX(this.drawer.offsetX, angle) + 0.5);
                int dy = (int) (CellCalc.polarY(this.drawer.offsetY, angle) + 0.5);
                CellCalc.placeEntry(entries.get(k), left, top, width + dx, height + dy, size, angle);
            }
        }
    }

    /**
     * Every entry label is drawn with the same fixed arguments.
     */
    private void drawLabels(SizeProvider i) {
        LayoutModel layout = getLayoutModel();
        EntryList entries = getEntries();
        int i2, l1 = entries.size();
        for (i2 = 0; i2 < l1; i2++) {
            RingEntry entry = entries.get(i2);
            this.drawer.drawLabel(i, layout, entry, entry.label, 30, 48, -1, true, true);
        }
    }

    public String getTitle() {
        return this.drawer.lookupTextById(1073741847);
    }

    /**
     * Entries are applied from last to first.
     */
    public void applyTo(ShapeCollector t) {
        EntryList entries = this.getEntries();
        for(int l1 = entries.size();l1-->0;){
            CellEditState.applyEntry(t,entries.get(l1));
        }
    }
}
