package com.mirafen.graphics;

/**
 * Values a layout keeps about what it drew, by item index and name (the centre and radius of
 * each pie), for those who read the drawing afterwards.
 */
public class ViewState
{
    private final java.util.HashMap values = new java.util.HashMap();
    private int index;

    /** Selects the item the next values belong to. */
    public void setIndex(int index)
    {
        this.index = index;
    }

    /** Stores a pair of values under a name; with replace an earlier pair is overwritten. */
    public void put(int x, int y, String name, boolean replace)
    {
        String key = index + ":" + name;
        if (replace || !values.containsKey(key))
            values.put(key, new int[] {x, y});
    }

    /** The pair stored for item index under name, null when there is none. */
    public int[] get(int index, String name)
    {
        return (int[]) values.get(index + ":" + name);
    }

    public void clear()
    {
        values.clear();
    }
}
