package com.mirafen.collation;

/**
 * List of values, such as the results of evaluating a formula over a range. count is the number
 * of values held; it follows every change of the list. Trailing empty entries are dropped by
 * shrink; subclasses say which entries count as empty through isEmptyEntry.
 */
public class ValueList extends NestedArray {

	public int count;

	public ValueList() {
		super(Object.class);
	}

	public ValueList(Class type) {
		super(type);
	}

	@Override
	protected void onResize() {
		count = size();
	}

	/**
	 * Whether entry holds nothing: a missing entry or an empty value.
	 */
	protected boolean isEmptyEntry(CellArray entry) {
		return entry == null || entry.isEmpty();
	}

	/**
	 * Drops the trailing entries that are empty.
	 */
	@Override
	public void shrink() {
		int last = size();
		while (last > 0) {
			Object entry = get(last - 1);
			if (entry != null && !(entry instanceof CellArray && isEmptyEntry((CellArray) entry)))
				break;
			last--;
		}
		if (last < size())
			truncate(last, true);
	}
}
