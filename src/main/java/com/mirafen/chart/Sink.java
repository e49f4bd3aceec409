package com.mirafen.chart;

/**
 * Collects the label layouts and row sets of the series of a chart, e.g. to release or reset
 * them together.
 */
public class Sink
{
    private final java.util.ArrayList items = new java.util.ArrayList();

    public void add(RowSet rows)
    {
        items.add(rows);
    }

    public void add(ValueTracker layout)
    {
        items.add(layout);
    }

    public int size()
    {
        return items.size();
    }

    public Object get(int i)
    {
        return items.get(i);
    }

    /** Lets go of the places of every collected layout. */
    public void releaseAll()
    {
        for (int i = 0; i < items.size(); i++)
        {
            Object o = items.get(i);
            if (o instanceof RowSet)
                ((RowSet) o).release();
            else
                ((ValueTracker) o).release();
        }
    }

    public void clear()
    {
        items.clear();
    }
}
