package com.mirafen.chart;

/**
 * One entry of a legend: a series, a point (when each point has its own colour) or a trend line.
 * It can be deleted from the legend and can have a text format of its own.
 */
public class LegendEntry
{
    /** Entry kinds: a series, a point of a series, a trend line of a series. */
    public static final short SERIES = 0;
    public static final short POINT = 1;
    public static final short TREND_LINE = 2;

    private CellBorderInfo series;
    private final short kind;
    private int index;
    private boolean visible = true;
    private boolean marked;
    private TypedCell textModel;
    private String label;

    public LegendEntry(CellBorderInfo series, short kind, int index)
    {
        this.series = series;
        this.kind = kind;
        this.index = index;
    }

    /** The series, point or trend line number the entry stands for. */
    public int getIndex()
    {
        return kind == SERIES && series != null ? series.getIndex() : index;
    }

    /** The entry stands for the series' point or trend line number index. */
    void bind(CellBorderInfo series, int index)
    {
        if (this.series != series || this.index != index)
            label = null;
        this.series = series;
        this.index = index;
    }

    /** Takes over whether the entry is shown and its text format (copied with the chart). */
    public void copyFrom(LegendEntry other, com.mirafen.collation.CopyInfo info)
    {
        visible = other.visible;
        marked = other.marked;
        textModel = other.textModel == null ? null : (TypedCell) ChartMath.copy(other.textModel, info);
    }

    public short getKind()
    {
        return kind;
    }

    public CellBorderInfo getSeries()
    {
        return series;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /** Deletes the entry from the legend, or brings it back. */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /** Marked entries are drawn with the selection colour. */
    public boolean isMarked()
    {
        return marked;
    }

    public void setMarked(boolean marked)
    {
        this.marked = marked;
    }

    /** An entry that is shown and has no format of its own is written as a default entry. */
    public boolean isDefault()
    {
        return visible && textModel == null;
    }

    public boolean hasTextModel()
    {
        return textModel != null;
    }

    /**
     * The text format of the entry, created on first use from the legend's.
     */
    public LayoutModel getTextModel()
    {
        if (textModel == null)
            textModel = new TypedCell(series.getConfig(), (short) 0);
        return textModel;
    }

    public boolean hasLabel()
    {
        return textModel != null;
    }

    public LayoutModel getLabel()
    {
        return getTextModel();
    }

    /** The text shown: the series name, the category of the point, or the trend line name. */
    public String getText()
    {
        if (label == null)
        {
            switch (kind)
            {
                case POINT:
                    label = series.getCategoryText(index);
                    break;
                case TREND_LINE:
                    label = series.getOrCreateTrendLine(index).getLabelText();
                    break;
                default:
                    label = series.getName();
                    break;
            }
        }
        return label;
    }

    /** Reads the text again after the data changed. */
    public void refresh()
    {
        label = null;
    }
}
