/*
 * Series layer data for ring type 11. onDraw places each item of the series range on the slice
 * chosen by the item's start. It then lays out the item at that point, draws the item's label
 * against the slice, and commits the object once after every item is placed.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;

class RingSeries extends LayerData {

    RingSeries(GridView l) {
        super(l);
    }

    public boolean accepts(CellBorderInfo info) {
        return info.getKind() == 11;
    }

    public void onDraw(SizeProvider i) {
        Point2 point = object.getPoint();
        RingGroup ring = this.getParentRing();
        SeriesRange range = this.getRange();
        for (int i1 = 0; i1 < this.getCount(); i1++) {
            Bounds item = range.get(i1);
            // The start value is truncated to an int to pick the slice.
            RingSlice slice = ring.getSlice((int) item.getStart());
            // false skips clamping the point to the slice bounds.
            slice.setBoundsAtAngle(point, item.getAngle(), false);
            int x = point.x;
            int y = point.y;
            layoutItem(i, i1, x, y);
            getLabel(i1).drawLabel(i, slice.bounds.left, slice.bounds.top, x, y, slice.angle);
        }
        object.commit();
    }

    RingGroup getParentRing() {
        return this.getChart().getSliceFor(this.cellInfo);
    }

    RingChart getChart() {
        return (RingChart) this.getOwner();
    }

    /**
     * With flag set, null is returned unless the last row of the cell info is flagged. Otherwise
     * the result is the bounds of this layer's last item.
     */
    ClipRect getBoundsFor(boolean flag) {
        if (flag) {
            int i = this.cellInfo.getRowCount() - 1;
            if (!this.cellInfo.getCell(i).isRowFlagged()) {
                return null;
            }
        }

        return this.getRowBounds(this.getCount() - 1);
    }

}
