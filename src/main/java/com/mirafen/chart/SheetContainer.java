package com.mirafen.chart;

import com.mirafen.textlayout.ColorPalette;

/**
 * What the windows of a chart share: the source their events name, and the table of fonts
 * they draw with.
 */
public class SheetContainer
{
    private final Config config;
    private final SheetSource source;
    private ColorPalette fonts;

    public SheetContainer(Config config)
    {
        this.config = config;
        source = new SheetSource(config);
    }

    public SheetSource getSource()
    {
        return source;
    }

    /** The fonts of the chart's workbook, built when first asked for. */
    public ColorPalette fontTable()
    {
        if (fonts == null)
            fonts = new ColorPalette();
        return fonts;
    }

    /** The windows lay out and paint again. */
    public void invalidate()
    {
        fonts = null;
        config.refreshView();
    }
}
