package com.mirafen.collation;

import com.mirafen.pivot.Slot;

/**
 * An item of a list that sorts its items by collation: the base of pivot items. Items are copied
 * once per copy context, and sorted by compare.
 */
public abstract class CollatedItem extends AbstractArray implements Slot {

	public CollatedItem() {
	}

	/**
	 * Orders this item against another of its list.
	 */
	@Override
	public abstract int compare(CopyableValue other, CollateInfo info);

	@Override
	public int compare(CopyableValue other) {
		return compare(other, (CollateInfo) null);
	}

	/**
	 * The copy of this item in the copy context, made once.
	 */
	public CopyableValue getCopy(CopyInfo info) {
		return clone(info);
	}

	/**
	 * The copy of this item in the copy context, made once.
	 */
	public CopyableValue duplicate(CopyInfo info) {
		return clone(info);
	}

	@Override
	public Object getIdentity() {
		return this;
	}

	@Override
	public boolean isGroup() {
		return false;
	}

	@Override
	public boolean isValue() {
		return false;
	}

	@Override
	public boolean isDataItem() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
}
