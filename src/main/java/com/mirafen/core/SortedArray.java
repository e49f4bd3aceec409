package com.mirafen.core;

import com.mirafen.collation.NestedArray;

import java.util.Comparator;

/**
 * A list of elements that sorts them by the subclass' compare, in either direction.
 */
public abstract class SortedArray extends NestedArray {
	private final SortContext context = new SortContext();

	protected SortedArray(Class type) {
		super(type);
	}

	/**
	 * Orders two elements of the list.
	 */
	protected abstract int compare(Element first, Element second, SortContext context);

	/**
	 * Sorts the elements, largest first when descending.
	 */
	public void sort(final boolean descending) {
		context.setDescending(descending);
		sort(new Comparator() {
			public int compare(Object a, Object b) {
				int r = SortedArray.this.compare((Element) a, (Element) b, context);
				return descending ? -r : r;
			}
		});
	}

	/**
	 * Drops the empty places from the position on.
	 */
	public void compact(int from) {
		for (int i = size(); --i >= from;) {
			if (get(i) == null) {
				removeRange(i, 1);
			}
		}
	}
}
