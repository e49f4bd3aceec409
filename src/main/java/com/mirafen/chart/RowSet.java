/*
 * Keeps one ValueTracker per point in a list that grows on demand, and passes each bulk operation
 * (apply a snapshot, visit, clear caches, release, reset, update) to every tracker in index order.
 * Only get creates trackers; the loops call it with indexes below size, so they never add one.
 */
package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.Visitor;

/**
 * The label layouts of the points of a series, kept together so they are reset, refreshed and
 * released as one.
 */
public abstract class RowSet extends AbstractArray
{
    protected final java.util.ArrayList layouts = new java.util.ArrayList();

    protected RowSet()
    {
    }

    protected RowSet(RowSet source, CopyInfo info)
    {
        super(source, info);
    }

    /** The layout of point i, created when missing. */
    public ValueTracker get(int i)
    {
        // Asking for i = 3 on an empty list adds four trackers, for points 0 to 3, so every index
        // below i gets one too; a negative i adds none and the get below then throws.
        while (layouts.size() <= i)
            layouts.add(new ValueTracker());
        return (ValueTracker) layouts.get(i);
    }

    public int size()
    {
        return layouts.size();
    }

    public void apply(Snapshot snapshot, boolean reset)
    {
        for (int i = 0; i < layouts.size(); i++)
            get(i).apply(snapshot, reset);
    }

    public void applyTo(Visitor visitor)
    {
        for (int i = 0; i < layouts.size(); i++)
            visitor.visit(get(i));
    }

    public void clearCache()
    {
        for (int i = 0; i < layouts.size(); i++)
            get(i).invalidateCache();
    }

    public void release()
    {
        for (int i = 0; i < layouts.size(); i++)
            get(i).release();
    }

    public void resetLayout()
    {
        for (int i = 0; i < layouts.size(); i++)
            get(i).reset();
    }

    public void updateLayout()
    {
        for (int i = 0; i < layouts.size(); i++)
            get(i).update();
    }
}
