package com.mirafen.chart;

import com.mirafen.textlayout.SizeProvider;

/**
 * What a chart sheet draws over its chart: the edge of the chart area and its shadow, which
 * show where the chart ends on the sheet.
 */
class OverlayLayer extends GridBase
{
    private static final int SHADOW = 3;

    OverlayLayer(GridView grid)
    {
        super(grid);
    }

    /** The overlay takes the area of the view. */
    void prepare(SizeProvider provider)
    {
        set(grid);
        border = SHADOW;
    }

    @Override
    public void onDraw(SizeProvider provider)
    {
        provider.setPen(0xFF808080, 1, 0);
        provider.drawRect(left, top, width - SHADOW, height - SHADOW);
        provider.fillRectColor(left + SHADOW, top + height - SHADOW, width - SHADOW, SHADOW, 0xFF808080);
        provider.fillRectColor(left + width - SHADOW, top + SHADOW, SHADOW, height - SHADOW, 0xFF808080);
    }
}
