package com.mirafen.pivot;

import com.mirafen.collation.CopyInfo;

/**
 * What an item filter filters: a pivot field, a data field or a cache field.
 */
public interface FilterTarget {
	/**
	 * The counterpart of this target in a copy.
	 */
	Object getCopy(CopyInfo info);

	/**
	 * True once the target was removed from its pivot sheet or cache.
	 */
	boolean isDeleted();
}
