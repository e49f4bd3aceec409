package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;
import com.mirafen.textlayout.ChartFont;

/**
 * The text settings of the chart area, from which every other text element of the chart
 * inherits its font.
 */
public class DefaultLayoutModel extends LayoutModel
{
    private ChartFont defaultFont;

    public DefaultLayoutModel(Config config)
    {
        super(config);
        defaultFont = new ChartFont();
        initialize(true, true);
    }

    protected DefaultLayoutModel(DefaultLayoutModel source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    LayoutModel getParent()
    {
        return null;
    }

    /** The root has a font of its own: the default font of the chart. */
    @Override
    ChartFont getDefaultCell()
    {
        if (defaultFont == null)
            defaultFont = new ChartFont();
        return defaultFont;
    }

    @Override
    short getDefaultFont()
    {
        return 0;
    }

    @Override
    int getDefaultIndex()
    {
        return 0;
    }
}
