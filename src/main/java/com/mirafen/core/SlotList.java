package com.mirafen.core;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.ObjectArray;

/**
 * The recalc engine's table of shared entries (sheet links, sheet spans, names, selections):
 * equal entries are stored once, and a mark-and-sweep pass drops the entries that nothing
 * registers again between {@link #beginMark()} and {@link #sweep(int)}.
 */
public class SlotList extends ObjectArray
{
    /** Entries registered since beginMark; null while no pass is running. */
    private java.util.IdentityHashMap<Object, Boolean> used;

    public SlotList(Class type)
    {
        super(type);
    }

    /**
     * Stores the entry unless an equal one is held, and returns the index of the stored entry.
     * While a pass runs, the entry counts as used.
     */
    @Override
    public int add(Object entry)
    {
        Object held = intern(entry);
        if (used != null)
            used.put(held, Boolean.TRUE);
        return indexOf(held);
    }

    /**
     * Like add, but returns the stored entry.
     */
    public Object put(Object entry)
    {
        return get(add(entry));
    }

    /**
     * Puts the entry at the index, moving the entries from there up by one.
     */
    public void insert(Object entry, int index)
    {
        insertGap(index, 1);
        set(index, entry);
        if (used != null)
            used.put(entry, Boolean.TRUE);
    }

    public void remove(Object entry)
    {
        int index = indexOf(entry);
        if (index >= 0)
            removeRange(index, 1);
    }

    /**
     * Starts a pass: from now on only the entries registered again are kept by sweep.
     */
    public void beginMark()
    {
        used = new java.util.IdentityHashMap<Object, Boolean>();
        for (int i = size(); i-- > 0; )
            if (get(i) instanceof com.mirafen.collation.FlagCellBase)
                ((com.mirafen.collation.FlagCellBase) get(i)).clearUsed();
    }

    /**
     * Ends a pass without dropping anything.
     */
    public void endMark()
    {
        used = null;
    }

    /**
     * Drops the entries from the index on that were not registered since beginMark, and ends the
     * pass.
     */
    public void sweep(int first)
    {
        if (used == null)
            return;
        for (int i = size(); i-- > first; )
        {
            Object entry = get(i);
            if (entry == null || !used.containsKey(entry) && !isMarked(entry))
                removeRange(i, 1);
        }
        used = null;
        reindex();
    }

    /**
     * Drops the entries from the index on that are not marked used (see FlagCellBase.markUsed).
     */
    public int purge(int first)
    {
        int dropped = 0;
        for (int i = size(); i-- > first; )
            if (get(i) == null || !isMarked(get(i)))
            {
                removeRange(i, 1);
                dropped++;
            }
        reindex();
        return dropped;
    }

    /**
     * Clears the used mark of every entry (see purge).
     */
    public void clearMarks()
    {
        for (int i = size(); i-- > 0; )
            if (get(i) instanceof com.mirafen.collation.FlagCellBase)
                ((com.mirafen.collation.FlagCellBase) get(i)).clearUsed();
    }

    private static boolean isMarked(Object entry)
    {
        return entry instanceof com.mirafen.collation.FlagCellBase
            && ((com.mirafen.collation.FlagCellBase) entry).isUsed();
    }

    /**
     * Tells every entry its position again after entries were dropped.
     */
    private void reindex()
    {
        for (int i = size(); i-- > 0; )
            if (get(i) instanceof com.mirafen.collation.FlagCellBase)
                ((com.mirafen.collation.FlagCellBase) get(i)).assignSlot(i);
    }

    /**
     * Replaces the entries by copies of the other table's entries.
     */
    public void copy(SlotList other, CopyInfo info)
    {
        setSize(0, false);
        mergeFrom(other, info);
    }

    /**
     * Adds copies of the other table's entries that this one does not hold yet.
     */
    public void mergeFrom(SlotList other, CopyInfo info)
    {
        for (int i = 0; i < other.size(); i++)
        {
            Object entry = other.get(i);
            if (entry instanceof CopyableValue)
                entry = ((CopyableValue) entry).clone(info);
            intern(entry);
        }
    }
}
