package com.mirafen.pivot;

import com.mirafen.collation.CopyInfo;

/**
 * What a pivot condition belongs to: a pivot sheet, or a cache for the conditions of calculated
 * items.
 */
public interface PivotArea {
	/**
	 * The counterpart of the area in a copy.
	 */
	Object copyArea(CopyInfo info);
}
