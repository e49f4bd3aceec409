package com.mirafen.pivot;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;

/**
 * A field a pivot condition can refer to: a cache field, a pivot field or a data field. Fields are
 * copied once per copy context.
 */
public abstract class PivotField extends AbstractArray implements FilterTarget {
	private boolean deleted;

	protected PivotField() {
	}

	/**
	 * The copy of the field in the copy context.
	 */
	public PivotField copyField(CopyInfo info) {
		return (PivotField) getCopy(info);
	}

	@Override
	public Object getCopy(CopyInfo info) {
		return copyFor(info);
	}

	@Override
	public boolean isDeleted() {
		return deleted;
	}

	/** A disposed field is deleted: a pivot sheet disposes each field it removes. */
	@Override
	public void dispose() {
		deleted = true;
	}

	/**
	 * True when items of the field are hidden by a filter.
	 */
	protected abstract boolean isFiltered();
}
