package com.mirafen.chart;

/**
 * The element selected in the views of a chart and the index of the point within it, -1 for
 * the whole element.
 */
public class SelectionState
{
    public Object selection;
    public int index = -1;

    public void select(Object selection, int index)
    {
        this.selection = selection;
        this.index = index;
    }

    public void clear()
    {
        selection = null;
        index = -1;
    }

    public boolean isEmpty()
    {
        return selection == null;
    }
}
