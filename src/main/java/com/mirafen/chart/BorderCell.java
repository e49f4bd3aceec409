package com.mirafen.chart;

import com.mirafen.collation.CopyInfo;

/**
 * A frame of a 3-D chart (the walls or the floor): fill and border, with text settings that
 * follow the chart area.
 */
public class BorderCell extends LayoutModel
{
    public BorderCell(Config config)
    {
        super(config);
        initialize(true, true);
    }

    protected BorderCell(BorderCell source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    LayoutModel getParent()
    {
        return config.layout;
    }

    public void copy(BorderCell other, CopyInfo info)
    {
        copyFrom(other, info);
    }

    /** Automatic fill and border; visible says whether the border is shown. */
    public void reset(boolean visible)
    {
        reset(visible, false);
    }

    public void restoreDefaults()
    {
        restoreDefaults(false);
    }
}
