package com.mirafen.collation;

import com.mirafen.core.Element;

/**
 * A value kept in sorted lists: compare orders it, newCopy makes the empty copy that copyFrom
 * fills.
 */
public abstract class SortableValue extends AbstractArray implements Element {
	public SortableValue() {
	}

	/**
	 * The empty copy of the value for the copy context.
	 */
	public abstract CellArray newCopy(CopyInfo info);

	@Override
	protected CellArray createCopy(CopyInfo info) {
		return newCopy(info);
	}

	@Override
	public abstract int compare(CopyableValue other);
}
