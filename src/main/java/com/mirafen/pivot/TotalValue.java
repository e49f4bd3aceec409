package com.mirafen.pivot;

/**
 * The value of a total item of a pivot field: its id is the summary function of the total, or -1
 * for the item standing for all items.
 */
public class TotalValue extends CacheItem {
    private final int id;

    public TotalValue(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean isDerived() {
        return true;
    }
}
