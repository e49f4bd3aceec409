package com.mirafen.pivot;

/**
 * A term of a cache condition: the items of a cache field it keeps. Its mode is the filter's flags.
 */
class ConditionTerm extends PivotItemFilter {
	ConditionTerm(CellCondition condition, Cell field, boolean fullRow) {
		super(condition, field, fullRow);
	}

	void setMode(int mode) {
		setFlags(mode);
	}

	/**
	 * Makes the item the only one the term keeps.
	 */
	void setItem(DerivedItem item) {
		while (getItemCount() > 0) {
			removeItemAt(0);
		}
		addItem(item);
	}

	/**
	 * Drops the item at the index.
	 */
	void resetAt(int index) {
		if (index < getItemCount()) {
			removeItemAt(index);
		}
	}
}
