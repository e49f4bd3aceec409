package com.mirafen.collation;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A list of values of one kind (cells), kept in the order added until sort orders them; with
 * unique set, sort drops values equal to their neighbour. Values compare through their
 * compare(CopyableValue, CollateInfo).
 */
public class SortedItemList {

	private final Class<?> itemClass;

	private final ArrayList<Object> items = new ArrayList<Object>();

	private boolean sorted;

	private boolean unique = true;

	private CollateInfo collate;

	public SortedItemList(Class<?> itemClass) {
		this.itemClass = itemClass;
	}

	public void add(Object item) {
		if (item != null && !itemClass.isInstance(item) && !(item instanceof CopyableValue))
			throw new ClassCastException(item.getClass().getName());
		items.add(item);
		sorted = false;
	}

	public Object get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/** removes count values from index start on */
	public void removeRange(int start, int count) {
		for (int i = 0; i < count; i++)
			items.remove(start);
	}

	/**
	 * Sorts the values, ascending or descending; with unique equal neighbours are dropped. info
	 * gives the collation of texts (null compares them as they are).
	 */
	public void sort(boolean ascending, boolean caseSensitive, CollateInfo info) {
		collate = info;
		Comparator<Object> order = (a, b) -> compare(a, b);
		items.sort(ascending ? order : order.reversed());
		if (unique) {
			for (int i = items.size() - 1; i > 0; i--) {
				if (compare(items.get(i), items.get(i - 1)) == 0)
					items.remove(i);
			}
		}
		sorted = true;
	}

	/**
	 * The index of a value equal to item: found by halving when the list is sorted, else by
	 * searching; -1 when there is none.
	 */
	public int indexOf(Object item) {
		if (item == null)
			return -1;
		if (sorted) {
			int low = 0;
			int high = items.size() - 1;
			boolean descending = high > 0 && compare(items.get(0), items.get(high)) > 0;
			while (low <= high) {
				int mid = (low + high) >>> 1;
				int c = descending ? compare(item, items.get(mid)) : compare(items.get(mid), item);
				if (c < 0)
					low = mid + 1;
				else if (c > 0)
					high = mid - 1;
				else
					return mid;
			}
			return -1;
		}
		for (int i = 0; i < items.size(); i++)
			if (compare(items.get(i), item) == 0)
				return i;
		return -1;
	}

	/** takes the values of source (they are shared) and its order */
	public void copy(SortedItemList source, CopyInfo info) {
		items.clear();
		items.addAll(source.items);
		sorted = source.sorted;
		unique = source.unique;
		collate = source.collate;
	}

	private int compare(Object a, Object b) {
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		return collate != null ? ((CopyableValue) a).compare((CopyableValue) b, collate)
			: ((CopyableValue) a).compare((CopyableValue) b);
	}
}
