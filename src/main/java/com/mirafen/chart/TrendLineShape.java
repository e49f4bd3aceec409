/*
 * Draws and identifies one trend line on the chart. It measures the trend line's caption at the
 * line's default size, reports the sheet and series indices, and calls CellEditState.paintCell
 * along its segments. Its title combines the owning group's title with the 1-based series index.
 */
package com.mirafen.chart;

import com.mirafen.draw.MeasureContext;
import com.mirafen.draw.Painter;
import com.mirafen.draw.TextRegion;

class TrendLineShape extends BorderLine {

    TrendLine trendLine;
    private ChartGroup owner;
    private short step;

    TrendLineShape(ChartGroup owner0) {
        super(owner0.sheet);
        owner = owner0;
        setSelectable(true);
    }

    @Override
    public void measure(MeasureContext g2) {
        strings.measureText(g2, trendLine.getCaption(), trendLine.getDefaultWidth(), trendLine.getDefaultHeight());
    }

    @Override
    LayoutState getState() {
        return trendLine;
    }

    void setRange(int offset, int length) {
        super.setSize(offset);
        // The length is narrowed to short and used in applyTo as the stride between painted
        // segments.
        step = (short) length;
    }

    void setTrendLine(TrendLine value) {
        trendLine = value;
    }

    @Override
    public void setIndices(int[] out) {
        // The first index is the trend line's getDataCount, which returns its owner's sheet index.
        out[0] = trendLine.getDataCount();
        out[1] = trendLine.getSeriesIndex();
    }

    @Override
    public void applyTo(Painter visitor) {
        int size = getCount();

        if (size > 0) {
            TextRegion region;

            // paintCell is called at the top-left of segments 0, step, 2·step and so on, then at
            // the bottom-right of the last segment. For example, 10 segments with step 4 mark
            // segments 0, 4, 8 and the end of segment 9.
            for (int i = 0; i < size; i += step) {
                region = getSegment(i);
                CellEditState.paintCell(visitor, region.left, region.top);
            }

            region = getSegment(size - 1);
            CellEditState.paintCell(visitor, region.right, region.bottom);
        }
    }

    @Override
    public String getTitle() {
        return strings.format(1073741831, owner.getTitle(), String.valueOf(trendLine.getSeriesIndex() + 1));
    }

    @Override
    public short getType() {
        return 19;
    }

}
