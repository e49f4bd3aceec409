/*
 * Lays out a series as a chain of horizontal segments, one per point, for charts whose type is 3.
 * onUpdate turns each point's category and high and low values into pixels and stores them as one
 * polygon. The polygon's top edge runs forward and its bottom edge runs backward, and each entry
 * is drawn at the centre of its segment. getBoundsAt later reads a segment's top-edge pixels back
 * as a zero-height rectangle.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.PointList;
import com.mirafen.textlayout.SizeProvider;

class SegmentSeries extends SeriesBase
{
    SegmentSeries(GridView sheet)
    {
        super(sheet);
    }

    @Override
    public boolean accepts(CellBorderInfo state)
    {
        return state.getChartType() == 3;
    }

    @Override
    public PointList getBoundsAt(int index)
    {
        // The rectangle is borrowed from the sheet and must be released after it has been
        // converted to a point list.
        ClipRect style = sheet.obtainBounds();

        // Get the pixel coordinates of the segments.
        int iX1 = values.xpoints[index * 2];
        // Segment index owns top-edge slots 2*index and 2*index+1, as written by onUpdate.
        int iX2 = values.xpoints[index * 2 + 1];

        int iY1 = values.ypoints[index * 2];

        int x = Math.min(iX1, iX2);
        int y = iY1;
        int width = Math.abs(iX2 - iX1);
        int height = 0;

        style.setBounds(x, y, width, height);
        PointList bounds = GridView.toPointList(style);
        sheet.releaseBounds();
        return bounds;
    }

    @Override
    public void onUpdate(SizeProvider context)
    {
        Axis catAxis = getCategoryAxis();
        Axis vertAxis = getValueAxis();

        SeriesRange display = getLayoutInfo();

        // i is twice the item count, and four pixels per segment make the arrays i*2 long; they
        // are reallocated only when that length changes.
        int i = getItemCount() * 2;
        // two points on each edge for every segment
        if (values.npoints != i * 2)
        {
            values.xpoints = new int[i * 2];
            values.ypoints = new int[i * 2];
            values.npoints = i * 2;
        }
        int cnt = 0;
        int i0 = 0;
        // cnt fills the top edge from the front while j fills the bottom edge from the back. With
        // two segments the arrays hold 8 entries: the first segment writes slots 0, 1, 6 and 7,
        // and the second writes slots 2, 3, 4 and 5.
        int j = (i * 2) - 1;
        int k = 0;
        boolean reverse = getModel().isReversed();

        while (cnt < i)
        {
            Bounds range = display.get(k);
            double dataX1 = range.getX();
            double dataY1 = range.getHigh();
            double dataY2 = range.getLow();

            int pixelX1;
            int pixelX1_fill;

            if (reverse)
            {
                // After the first segment, each segment starts where the previous one ended (i0),
                // so the segments join without gaps.
                pixelX1 = (cnt == 0) ? catAxis.getPixel(dataX1) : i0;
                pixelX1_fill = catAxis.getPixel(dataX1, false);
            }
            else
            {
                pixelX1 = (cnt == 0) ? catAxis.getPixel(dataX1) : i0;
                pixelX1_fill = catAxis.getPixel(dataX1 + 1);
            }

            // Integer midpoint: pixels 10 and 31 give 41 * 50 / 100 = 20.
            int pixelX1_mid = (pixelX1 + pixelX1_fill) * 50 / 100;

            int pixelY1 = vertAxis.getPixel(dataY1, false);
            int pixelY2 = vertAxis.getPixel(dataY2, false);
            int pixelY_mid = (pixelY1 + pixelY2) * 50 / 100;

            values.xpoints[cnt] = pixelX1;
            values.xpoints[j] = pixelX1;
            values.xpoints[cnt + 1] = pixelX1_fill;
            values.xpoints[j - 1] = pixelX1_fill;

            values.ypoints[cnt] = pixelY1;
            values.ypoints[cnt + 1] = pixelY1;
            values.ypoints[j] = pixelY2;
            values.ypoints[j - 1] = pixelY2;

            ChartItem segment = getEntry(k++);
            segment.draw(context, pixelX1_mid, pixelY_mid);

            i0 = pixelX1_fill;

            cnt += 2;
            j -= 2;
        }
    }

    /** Each segment has two points on the top edge and two on the bottom edge. */
    @Override
    short dimension()
    {
        return 4;
    }

    @Override
    short getSeriesType()
    {
        return 4;
    }
}
