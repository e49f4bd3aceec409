/*
 * Fits a chart to a page by repeatedly recomputing the axis ticks, applying them and laying out
 * the page, asking for fewer major intervals on each pass. computeOffset, onCellPrepared,
 * configureStream and describe fill in the PageTask hooks.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.TextStyle;
import com.mirafen.textlayout.SizeProvider;

/**
 * FitPageTask lowers the item count step by step until the laid-out
 * content fills half of the page extent or only one item is left.
 */
public class FitPageTask extends PageTask
{
    public FitPageTask(PageHost layout)
    {
        super(layout);
    }

    @Override
    int computeOffset(int height)
    {
        // Half the height plus the view's medium row height, so 600 gives 300 plus that height.
        return height / 2 + getView().rowHeightMedium;
    }

    @Override
    void fitToPage(SizeProvider area)
    {
        ChartObject parent = getChart();
        GridView view = getView();

        boolean wide = context.wide;
        boolean truncated = context.isTruncated();

        int startCount = 10;
        for (;;) {
            parent.setItemCount(startCount);
            parent.applyChanges();
            layoutPage(area);

            // The major-interval count. Each retry asks for one less than the last result, so 10
            // yielding 8 next asks for 7. The loop ends at one interval, or once the extent
            // reaches half the page size, which stays 0 without truncation.
            int newCount = parent.getMinIndexFlag();
            if (newCount <= 1) {
                break;
            }

            int paperSize = 0;
            if (truncated) {
                Point2 content = context.getMetrics().pageSize;
                if (wide) {
                    paperSize = content.y * 50 / 100;
                } else {
                    paperSize = Math.max(content.x * 50 / 100, view.colWidthExtra);
                }
            }

            if (context.getMetrics().getExtent() >= paperSize) {
                break;
            }
            startCount = newCount - 1;
        }
    }

    @Override
    void onCellPrepared(ClipRect clip, int width, int height)
    {
        /* no action needed */
    }

    @Override
    void configureStream(CellPainter cellGroup)
    {
        TextStyle rangeSet = cellGroup.getStyle();
        long numberFlag = context.wide ? 8192L : 32768L;
        rangeSet.setClipped(false);
        cellGroup.setFlags(numberFlag, false);
    }

    @Override
    String describe()
    {
        return getView().getMessage(1073741845);
    }
}
