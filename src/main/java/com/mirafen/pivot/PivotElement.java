package com.mirafen.pivot;

/**
 * An element a pivot item filter can hold: a pivot item or a cache item.
 */
public interface PivotElement {
    /**
     * The position of the element in the list that owns it.
     */
    int getIndex();

    /**
     * Marks the element as chosen by the filter that holds it.
     */
    void select();
}
