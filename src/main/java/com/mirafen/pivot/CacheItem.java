package com.mirafen.pivot;

/**
 * An item of a cache field: a value the field's records refer to by its position.
 */
public class CacheItem extends CellValue implements CellItem {
    private boolean missing;

    protected CacheItem() {
    }

    /**
     * True for an item kept for the views that show it although no record holds it any more.
     */
    @Override
    public boolean isMissing() {
        return missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
        setStale(missing);
    }
}
