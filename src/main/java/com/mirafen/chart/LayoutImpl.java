package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;

/**
 * The plot area of a chart as a text and frame element: its fonts follow the chart area, its
 * position is the plot's position in the chart.
 */
public class LayoutImpl extends LayoutModel
{
    public LayoutImpl(Config config)
    {
        super(config);
        initialize(true, true);
    }

    protected LayoutImpl(LayoutImpl source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    LayoutModel getParent()
    {
        return config.layout;
    }
}
