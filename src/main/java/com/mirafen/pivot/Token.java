package com.mirafen.pivot;

/**
 * A term of a pivot area condition: it selects parts of a pivot sheet (items of a field, places
 * along an axis) and applies that selection to the sheet, a range of it, or a record.
 */
public abstract class Token {
	protected Token() {
	}

	/**
	 * The range of the sheet the term selects, or null when it selects by items.
	 */
	abstract FilterRange getFilterRange();

	/**
	 * Applies the term to the pivot sheet; true when it changed what is selected.
	 */
	abstract boolean applyToPivot(Worksheet pivot);

	/**
	 * Applies the term to one kind of range of the sheet; true when it changed it.
	 */
	abstract boolean applyToRange(Worksheet worksheet, int formatType, int arg);

	/**
	 * Applies the term to the items of a line of an axis; true when the line is selected.
	 */
	abstract boolean applyToRecord(SpillRange tuples, CellSpan.ItemList detail, int flags);

	/**
	 * True when the term selects everything the other one does.
	 */
	abstract boolean covers(Token other);

	/**
	 * True when the term selects nothing and can be dropped.
	 */
	abstract boolean isEmpty();

	/**
	 * Drops what the term computed for the last sheet it was applied to.
	 */
	abstract void reset();

	protected abstract boolean isEnabled();
}
