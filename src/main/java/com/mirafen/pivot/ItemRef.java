package com.mirafen.pivot;

/**
 * A reference to an item of a pivot field, or to the field's total: what a field's selection
 * marks.
 */
public interface ItemRef {
	void select();

	void deselect();
}
