package com.mirafen.pivot;

/**
 * An area whose conditions name their field by index: a cache.
 */
public interface ActiveCell extends PivotArea {
	/**
	 * The field at the index.
	 */
	PivotField fieldAt(int index);
}
