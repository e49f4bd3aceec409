package com.mirafen.pivot;

/**
 * A field as the pivot area engine walks it: whether a selection restricts it, the filter flags
 * that selection set, and the area that holds it.
 */
public interface CellEntry {
	/**
	 * The areas of the sheet that hold the field's labels.
	 */
	RangeSource getHolder();

	/**
	 * True while a selection restricts the field to some of its items.
	 */
	boolean isActive();

	/**
	 * True when the selection takes whole lines (the field's items with everything below them).
	 */
	boolean isBlock();

	/**
	 * True when the field stands on the column axis.
	 */
	boolean isSecondary();

	/**
	 * True when the selection set the option.
	 */
	boolean hasFlag(short option);

	/**
	 * The filter flags the selection set.
	 */
	int getStateBits();

	/**
	 * Drops the selection state.
	 */
	void resetState();

	/**
	 * True for the field that keeps its area when fields move: the values field.
	 */
	boolean isFixed();

	/**
	 * The item at the index.
	 */
	SpanItem getItemFor(int index);
}
