/*
 * One ring of a ring chart: a RingGroupOverlay for group-wide labels and a list of RingSlices.
 * loadData sizes that list to the series count and loads each slice. layoutSlices draws the
 * overlay, lets the active group resize the chart, and then places the slices at equal angles
 * inside the chart bounds. Paint calls fan out to the overlay and the slices.
 */
package com.mirafen.chart;

import com.mirafen.collation.ObjectArray;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;

class RingGroup {

    GridView sheet;
    ClipRect bounds;
    private RingGroupOverlay overlay;
    private ObjectArray slices;

    RingGroup(GridView gridView) {
        this.sheet = gridView;
        this.slices = new ObjectArray(RingSlice.class);
        this.bounds = new ClipRect();
        this.overlay = new RingGroupOverlay(this);
    }

    void applyBounds(ClipRect r) {
        overlay.applyClip(r);
        int count = getSliceCount();
        for (int i = 0; i < count; i++) {
            getSlice(i).applyClip(r);
        }
    }

    void paintBackground(SizeProvider i, CellEditState editState) {
        int count = getSliceCount();
        for (int i1 = 0; i1 < count; i1++) {
            getSlice(i1).paintBackground(i, editState);
        }
    }

    void paintContent(SizeProvider i, CellEditState editState) {
        int count = getSliceCount();
        for (int i1 = 0; i1 < count; i1++) {
            getSlice(i1).paintContent(i, editState);
        }
    }

    void paintForeground(SizeProvider i, CellEditState editState) {
        overlay.paintForeground(i, editState);
        int count = getSliceCount();
        for (int i1 = 0; i1 < count; i1++) {
            getSlice(i1).paintForeground(i, editState);
        }
    }

    RingSlice getSlice(int j) {
        return (RingSlice) slices.getOrNull(j);
    }

    int getSliceCount() {
        return slices.size();
    }

    int indexOfSlice(RingSlice slice) {
        return slices.indexOf(slice);
    }

    RingSlice getFirstSlice() {
        return getSlice(0);
    }

    /**
     * Wraps around: the last slice's successor is slice 0.
     */
    RingSlice getNextSlice(RingSlice slice) {
        int i = indexOfSlice(slice);
        return getSlice(i == getSliceCount() - 1 ? 0 : i + 1);
    }

    Worksheet getSheetView() {
        return this.sheet.getSheet();
    }

    RingChart getChart() {
        return (RingChart) this.sheet.getLayout();
    }

    /**
     * The slice count and the overlay data both come from the first context of the sheet, while
     * each slice loads from the context passed in. Only slices past the old count are created, so
     * existing slices are reused.
     */
    void loadData(ChartContext2 context) {
        ChartContext2 firstContext = getSheetView().getItemAt(0);
        int count = firstContext.getSeriesData().getCount();
        int oldCount = getSliceCount();
        this.overlay.loadData(firstContext);
        this.overlay.refreshState();
        if (oldCount != count) {
            this.slices.setCapacity(count, true);
            for (int k1 = oldCount; k1 < count; k1++) {
                this.slices.set(k1, new RingSlice(this));
            }
        }
        for (int l1 = 0; l1 < count; l1++) {
            RingSlice slice = getSlice(l1);
            slice.loadData(context);
            slice.refreshState();
        }
    }

    /**
     * Active means this group is the chart's first group.
     */
    boolean isActive() {
        return getChart().isFirstSlice(this);
    }

    boolean isFirstSlice(RingSlice slice) {
        return slice == getFirstSlice();
    }

    /**
     * The first slice's size is the width of this group's bounds, so data counts as present only
     * once the bounds have a nonzero width.
     */
    boolean hasData() {
        return getSliceCount() > 0 && getFirstSlice().getItemSize() > 0;
    }

    void paintHighlight(SizeProvider i) {
        overlay.drawIfNeeded(i);
        int j,i1=getSliceCount();
        for (j=0; j < i1; j++) {
            RingSlice slice = getSlice(j);
            slice.drawIfNeeded(i);
        }
    }

    /**
     * The chart may change size in updateFromOverlay, so bounds are read from its origin and size
     * only afterward. With 4 slices the angles are -90, 0, 90 and 180. Only the first slice draws;
     * the rest refresh their layout.
     */
    void layoutSlices(SizeProvider i) {
        overlay.onDraw(i);
        RingChart chart = getChart();
        if (isActive()) {
            chart.updateFromOverlay(overlay);
        }
        this.bounds.setBounds(chart.originX, chart.originY, chart.width - 1, chart.height - 1);
        GridView.invalidate(this.bounds);
        int j1 = getSliceCount();
        // spread the slices evenly around the circle, starting at the top
        double loc_angle=-90.0, step = 360.0 / j1;
        for (int k1 = 0; k1 < j1; k1++) {
            RingSlice slice = getSlice(k1);
            slice.setAngle(loc_angle);
            if (k1 == 0) {
                slice.onDraw(i);
            } else {
                slice.refreshLayout();
            }
            loc_angle += step;
        }
    }
}
