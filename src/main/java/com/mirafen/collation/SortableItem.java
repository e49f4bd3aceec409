package com.mirafen.collation;

/**
 * A copyable object kept in a sorted list; compare(value, info) gives the order, where info
 * may pick the criteria.
 */
public abstract class SortableItem extends AbstractArray {
    public SortableItem() {
    }

    protected SortableItem(SortableItem source, CopyInfo info) {
        super(source, info);
    }

    @Override
    public abstract int compare(CopyableValue value, CollateInfo info);

    @Override
    public int compare(CopyableValue value) {
        return compare(value, (CollateInfo) null);
    }
}
