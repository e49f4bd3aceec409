package com.mirafen.chart;

/**
 * What a chart window had selected, kept while its layout is built again: the parts of the
 * new layout are new objects, so the selection is kept as the model object it showed (the
 * series of a group, the point of an item) and selected again after the layout changed.
 */
public class CellState
{
    private Object selection;
    private boolean restoring;

    public void reset()
    {
        selection = null;
        restoring = false;
    }

    public void capture(CellEditState state)
    {
        Object s = state.getSelection();
        if (s instanceof ChartGroup)
            s = ((ChartGroup) s).chart;
        else if (s instanceof ChartContext)
            s = ((ChartContext) s).series;
        else if (s instanceof ChartItem && ((ChartItem) s).context != null)
            s = ((ChartItem) s).context.series;
        selection = s;
    }

    public void setRestoring(boolean restoring)
    {
        this.restoring = restoring;
    }

    public boolean isRestoring()
    {
        return restoring;
    }

    /** Selects again what was selected. */
    public void restore(CellEditState state)
    {
        if (state != null && selection != null)
            state.select(selection);
        restoring = false;
    }
}
