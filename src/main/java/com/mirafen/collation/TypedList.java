package com.mirafen.collation;

import java.util.Comparator;

/**
 * A list of elements of one class that sorts them by compare(a, b, info).
 */
public class TypedList extends NestedArray {
	public TypedList(Class type) {
		super(type);
	}

	/**
	 * Orders two elements; the base keeps them as they are.
	 */
	protected int compare(CopyableValue a, CopyableValue b, CollateInfo info) {
		return a.compare(b, info);
	}

	/**
	 * Sorts the elements by compare(a, b, info), in descending order when asked.
	 */
	public void sortBy(final CollateInfo info, final boolean descending) {
		sort(new Comparator() {
			public int compare(Object a, Object b) {
				int r = TypedList.this.compare((CopyableValue) a, (CopyableValue) b, info);
				return descending ? -r : r;
			}
		});
	}
}
