/*
 * Lays out a ring chart made of RingGroups, one per worksheet section. refresh grows that list and
 * reloads each group from its section. Each paint and clip call fans out to every group in a fixed
 * order. The saved bounds rectangle lets onUpdate and updateFromOverlay restore the plot area
 * before insetting it again for margins and overlay labels.
 */
package com.mirafen.chart;

import com.mirafen.collation.NestedArray;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;

class RingChart extends Layout {

    private NestedArray rings;
    private ClipRect bounds;

    RingChart(GridView l) {
        super(l);
        this.rings = new NestedArray(RingGroup.class);
        this.bounds = new ClipRect();
    }

    public void applyClip(ClipRect r) {
        super.applyClip(r);
        // Walks the groups from last to first. Each group clips its overlay and its slices against
        // r.
        for (int i = this.getCount(); i-- > 0; ) {
            this.getSlice(i).applyBounds(r);
        }
    }

    /**
     * Types 11 and 12 match the two cases createBarGroup builds; any other type gets null there.
     */
    public boolean acceptsType(short s) {
        return s == 11 || s == 12;
    }

    public PlotLayer createBarGroup(short s) {
        switch (s) {
            case 11:
                return new RingSeries(this.view);

            case 12:
                return new RingChartSeries(this.view);

            default:
                return null;

        }
    }

    /**
     * Middle slices paint first. For type 11 the back slices come before the plot area, otherwise
     * after it. Overlays, titles, labels and front slices follow. The background is prepared only
     * when a size provider exists.
     */
    public void paintAll(SizeProvider i, CellEditState editState) {
        boolean flag = isRingType();
        if (i != null) prepareBackground(i);
        paintMidSlices(i, editState);
        if (flag) paintBackSlices(i, editState);
        paintPlotArea(i, editState);
        if (!flag) paintBackSlices(i, editState);
        paintOverlays(i, editState);
        paintTitles(i, editState);
        paintLabels(i, editState);
        paintFrontSlices(i, editState);
    }

    /**
     * Groups already present are reused and new ones are created only past the old count. Every
     * group then reloads from its section, so the list is sized before the load loop reads it.
     */
    public void refresh() {
        super.refresh();
        Worksheet sheet = getWorksheet();
        int i = sheet.getSectionTotal();
        int j1 = this.getCount();
        if (j1 != i) {
            this.rings.setCapacity(i, true);
            for (int k1 = j1; k1 < i; k1++) {
                this.rings.set(k1, new RingGroup(this.view));
            }
        }
        for (int l1 = 0; l1 < i; l1++) {
            this.getSlice(l1).loadData(sheet.getSection(l1));
        }
    }

    /**
     * Returns true when there are no groups.
     */
    public boolean isAllReady() {
        int count = this.getCount();
        for (int i = 0; i < count; i++) {
            if (!this.getSlice(i).hasData()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Layout runs before the readiness check. Layers and highlights are painted only when every
     * group has data.
     */
    public void paintLayers(SizeProvider i) {
        layoutSlicesFor(i);
        if (isAllReady()) {
            paintLayersOn(i);
            int count = this.getCount();
            for (int i1 = 0; i1 < count; i1++) {
                this.getSlice(i1).paintHighlight(i);
            }
        }
    }

    /**
     * The current rectangle is saved first, because applyTo resets the clip to it.
     */
    public void onUpdate(SizeProvider i) {
        this.bounds.set(this);
        applyTo(true);
    }

    /**
     * Works only while the view is active. The inset grows to the largest entry width and height
     * plus the large column and row sizes, capped at 35 percent of the chart. Example: width 400
     * caps at 140, so an entry of width 100 with colWidthLarge 20 shifts by -120. With no inset
     * the layout is not refreshed, but the chart is still invalidated.
     */
    void updateFromOverlay(RingGroupOverlay overlay) {
        if (this.view.active) {
            if (overlay.ready && overlay.enabled) {
                applyTo(false);
                int i1 = 0;
                int j1 = 0;
                EntryList entries = overlay.getEntries();
                int k = 0, l1 = entries.size();
                for (; k < l1; k++) {
                    RingEntry entry = entries.get(k);
                    i1 = Math.max(i1, entry.width + this.view.colWidthLarge);
                    j1 = Math.max(j1, entry.height + this.view.rowHeightLarge);
                }

                i1 = Math.min(i1, this.width * 35 / 100);
                j1 = Math.min(j1, this.height * 35 / 100);
                if (i1 != 0 || j1 != 0) {
                    this.shift(-i1, -j1);
                    refreshLayout();
                }
                GridView.invalidate(this);
            } else {
                applyTo(true);
            }
        }
    }

    RingGroup getSlice(int i) {
        return (RingGroup) this.rings.getOrNull(i);
    }

    RingGroup getSliceFor(CellBorderInfo info) {
        return getSlice(info.getIndex());
    }

    int getCount() {
        return this.rings.size();
    }

    RingGroup getFirstSlice() {
        return this.getSlice(0);
    }

    boolean isFirstSlice(RingGroup ring) {
        return ring == getFirstSlice();
    }

    boolean isRingType() {
        return this.getType() == 11;
    }

    /**
     * Restores the saved bounds, then shifts by the negated sums of the small and medium column
     * and row sizes. Invalidation happens only when flag is set.
     */
    private void applyTo(boolean flag) {
        this.resetClip(this.bounds);
        this.shift(-(this.view.colWidthSmall + this.view.colWidthMedium), -(this.view.rowHeightSmall + this.view.rowHeightMedium));
        if (flag) GridView.invalidate(this);
    }

    private void paintBackSlices(SizeProvider i, CellEditState editState) {
        int count = this.getCount();
        for (int i1 = 0; i1 < count; i1++) {
            this.getSlice(i1).paintBackground(i, editState);
        }
    }

    private void paintMidSlices(SizeProvider i, CellEditState editState) {
        int count = this.getCount();
        for (int i1 = 0; i1 < count; i1++) {
            this.getSlice(i1).paintContent(i, editState);
        }
    }

    private void paintFrontSlices(SizeProvider i, CellEditState editState) {
        int count = this.getCount();
        for (int i1 = 0; i1 < count; i1++) {
            this.getSlice(i1).paintForeground(i, editState);
        }
    }

    private void layoutSlicesFor(SizeProvider i) {
        int i1,j=this.getCount();
        for(i1=0;i1<j;i1++) {
            RingGroup ring = getSlice(i1);
            ring.layoutSlices(i);
        }
    }

}
