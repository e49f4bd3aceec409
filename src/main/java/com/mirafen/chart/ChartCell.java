package com.mirafen.chart;

/**
 * A data label of a series or of one point as the chart records keep it: the text element that
 * formats and places it (font, colour, alignment, rotation, position) and what the label shows.
 */
public class ChartCell
{
    private final LayoutModel layout;
    private final LabelFormat format = new LabelFormat();

    public ChartCell(Config config)
    {
        layout = new TypedCell(config, (short) 0);
    }

    /** A copy of another label for a copied chart: the text element is copied with the chart. */
    public ChartCell(ChartCell other, com.mirafen.collation.CopyInfo info)
    {
        layout = (LayoutModel) ChartMath.copy(other.layout, info);
        format.copyFrom(other.format);
    }

    /** The text element of the label. */
    public LayoutModel getTextLayout()
    {
        return layout;
    }

    public LabelFormat getLabelFormat()
    {
        return format;
    }

    /** Takes over the text settings, position and contents of another label. */
    public void copyFrom(ChartCell other)
    {
        layout.copyFields(other.layout);
        layout.pageSetup.copyFrom(other.layout.pageSetup);
        format.copyFrom(other.format);
    }

    /** The label is shown: it has contents or a text of its own. */
    public boolean isVisible()
    {
        return format.contents != 0 || !format.isAutoText();
    }

    /** The label has a format or a place of its own. */
    public boolean isModified()
    {
        return !layout.isDefault() || !layout.pageSetup.isAuto();
    }
}
