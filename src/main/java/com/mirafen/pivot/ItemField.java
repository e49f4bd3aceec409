package com.mirafen.pivot;

/**
 * An item as the pivot sheet lists it: the ordinal it had when the list was built, and whether it
 * is derived from other items or stale after a refresh of its cache field.
 */
public abstract class ItemField {
    private int ordinal = -1;
    private boolean stale;

    /**
     * The position of the item in its cache field when the field was last loaded or refreshed.
     */
    public int getOrdinal() {
        return ordinal;
    }

    protected void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * True for items made from other items, such as group items and calculated items.
     */
    public abstract boolean isDerived();

    /**
     * True once the item no longer occurs in the records of its cache field.
     */
    public boolean isStale() {
        return stale;
    }

    protected void setStale(boolean stale) {
        this.stale = stale;
    }
}
