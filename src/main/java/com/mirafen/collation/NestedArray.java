package com.mirafen.collation;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Growable array of objects of one element class, copied with its elements.
 *
 * The storage and list operations are those of ObjectArray. Subclasses keep a typed view of the
 * backing array by overriding one of setArray, setItems, setElements or setBuckets (each calls
 * the base version first); every time the array is replaced all of them are called.
 *
 * Copying: copy(source, info) sizes this array to the source and, when shouldCopyElements(info)
 * allows it, puts a copy of each copyable element here (one copy per element and CopyInfo, see
 * AbstractArray.clone); other elements, and all elements of an assignCopy, are shared.
 * Subclasses that copy more override copyFrom, copyState or loadFrom (with the boolean telling a
 * copy from an assignCopy) and call the base version. The empty array that newInstance returns
 * comes from newArray, newList or newItem, whichever the subclass overrides.
 */
public class NestedArray extends ObjectArray {

	/**
	 * The backing array, the same one as elements.
	 */
	protected Object[] items;

	public NestedArray(Class type) {
		super(type);
	}

	public NestedArray(Class type, int capacity) {
		super(type, capacity);
	}

	// ---- backing array

	@Override
	protected void setArray(Object[] elements) {
		super.setArray(elements);
		setItems(elements);
	}

	protected void setItems(Object[] items) {
		this.items = items;
		setBuckets(items);
	}

	/**
	 * Last of the hooks called when the backing array is replaced.
	 */
	protected void setBuckets(Object[] buckets) {
	}

	// ---- making the copy

	@Override
	protected CellArray newArray(CopyInfo info) {
		return newList(info);
	}

	protected CellArray newList(CopyInfo info) {
		return newItem(info);
	}

	/**
	 * A new empty array of this class with the same element class.
	 */
	protected CellArray newItem(CopyInfo info) {
		if (getClass() == NestedArray.class)
			return new NestedArray(getComponentType2());
		return createCopy(info);
	}

	@Override
	protected void copyInto(CopyableValue other, CopyInfo info, boolean copyResize) {
		copyFrom((Copyable) other, info, copyResize);
	}

	/**
	 * copyElements is true for copy and false for assignCopy.
	 */
	protected void copyFrom(Copyable source, CopyInfo info, boolean copyElements) {
		copyState(source, info, copyElements);
	}

	protected void copyState(CopyableValue source, CopyInfo info, boolean copyElements) {
		loadFrom(source, info, copyElements);
	}

	/**
	 * Takes over the elements of source. With copyElements, and when shouldCopyElements(info)
	 * agrees, each copyable element is replaced by its copy under info; otherwise the elements
	 * are shared with source.
	 */
	protected void loadFrom(CopyableValue source, CopyInfo info, boolean copyElements) {
		NestedArray from = (NestedArray) source;
		int count = from.size();
		Object[] fromElements = from.elements;

		if (count == 0 && (info == null || !info.keepStorage())) {
			clear();
			return;
		}
		if (from == this)
			return;
		setCapacity(count, false);
		boolean deep = copyElements && shouldCopyElements(info);
		for (int i = 0; i < count; i++) {
			Object element = fromElements[i];
			if (deep && element instanceof CopyableValue)
				element = ((CopyableValue) element).clone(info);
			elements[i] = element;
		}
		if (info != null && !info.hasCopy(from))
			info.register(from, this);
	}

	/**
	 * Whether copy puts copies of the elements in this array (true) or shares them with the
	 * source (false).
	 */
	protected boolean shouldCopyElements(CopyInfo info) {
		return info == null || !info.isShallow();
	}

	/**
	 * Makes this array, about to take a copy of source, as long as source, so that copies of
	 * other objects made before copy runs can already be placed in it.
	 */
	public void prepareCopy(NestedArray source, CopyInfo info) {
		ensureCapacity(source.size());
		if (info != null && !info.hasCopy(source))
			info.register(source, this);
	}

	// ---- list operations under the names callers use

	public Object elementAt(int index) {
		return get(index);
	}

	public Object getAt(int index) {
		return get(index);
	}

	public void setElementAt(int index, Object element) {
		set(index, element);
	}

	/**
	 * Stores element at index; the array grows when index is past its end.
	 */
	public void setAt(int index, Object element) {
		put(index, element);
	}

	public boolean contains(Object element) {
		return indexOf(element) >= 0;
	}

	public void remove(Object element) {
		int index = indexOf(element);
		if (index >= 0)
			removeRange(index, 1);
	}

	public void remove(int first, int count) {
		removeRange(first, count);
	}

	public void removeAt(int first, int count) {
		removeRange(first, count);
	}

	/**
	 * Opens an empty slot at index.
	 */
	public void insertGap(int index) {
		insertGap(index, 1);
	}

	public void insertSlots(int index, int count) {
		insertGap(index, count);
	}

	/**
	 * Sets the number of elements; exact also fits the capacity to it.
	 */
	public void resize(int size, boolean exact) {
		setCapacity(size, exact);
	}

	/**
	 * Grows the array to at least size elements.
	 */
	public void ensureCapacity(int size, boolean exact) {
		if (size > size())
			setCapacity(size, exact);
	}

	public void ensureSize(int size) {
		ensureCapacity(size);
	}

	/**
	 * Sizes the array to size empty slots (fill) or makes room for them with no elements.
	 */
	public void configure(int size, boolean fill) {
		if (fill)
			setCapacity(size, true);
		else
			allocate(size);
	}

	public int getItemCount() {
		return size();
	}

	/**
	 * Cuts the array to size elements; exact also fits the capacity to it.
	 */
	public void truncate(int size, boolean exact) {
		if (size < size() || exact)
			setCapacity(Math.min(size, size()), exact);
	}

	/**
	 * Fits the capacity to the elements once the array has been filled.
	 */
	public void finish() {
		if (elements.length != size())
			setCapacity(size(), true);
	}

	public void push(Object element) {
		add(element);
	}

	/**
	 * Removes and returns the last element, or null when the array is empty.
	 */
	public Object pop() {
		return isEmpty() ? null : removeLast();
	}

	// ---- comparing

	/**
	 * Compares element by element (copyable values by compare, others by Comparable or
	 * equals); a shorter array that matches the start of a longer one sorts first.
	 */
	@Override
	public int compare(CopyableValue value) {
		NestedArray other = (NestedArray) value;
		if (other == this)
			return 0;
		int count = Math.min(size(), other.size());
		Comparator order = new NullsLast(NATURAL_ORDER);
		for (int i = 0; i < count; i++) {
			Object a = elements[i];
			Object b = other.elements[i];
			if (a == b || (a != null && b != null && !(a instanceof CopyableValue)
				&& !(a instanceof Comparable) && a.equals(b)))
				continue;
			int result;
			if (a == null || b == null || a instanceof CopyableValue || a instanceof Comparable)
				result = order.compare(a, b);
			else
				result = System.identityHashCode(a) < System.identityHashCode(b) ? -1 : 1;
			if (result != 0)
				return result;
		}
		return size() < other.size() ? -1 : size() > other.size() ? 1 : 0;
	}

	// ---- order

	/**
	 * Sorts the elements in their natural order: copyable values by compare, others by
	 * Comparable. Empty slots go last.
	 */
	public void sort() {
		sort(NATURAL_ORDER);
	}

	public void sort(Comparator comparator) {
		Arrays.sort(elements, 0, size(), new NullsLast(comparator));
	}

	/**
	 * Puts the elements back in their natural order after their keys changed.
	 */
	public void refresh() {
		sort();
	}

	/**
	 * Moves the count elements from index on, whose keys changed, back to their places in the
	 * natural order of the others.
	 */
	public void update(int index, int count) {
		Comparator order = new NullsLast(NATURAL_ORDER);
		for (int n = 0; n < count && index < size(); n++) {
			Object element = elements[index];
			removeRange(index, 1);
			int low = 0, high = size();
			while (low < high) {
				int middle = (low + high) >>> 1;
				if (order.compare(elements[middle], element) <= 0)
					low = middle + 1;
				else
					high = middle;
			}
			insertGap(low, 1);
			elements[low] = element;
			if (low <= index)
				index++;
		}
	}

	private static final Comparator NATURAL_ORDER = new Comparator() {
		public int compare(Object a, Object b) {
			if (a instanceof CopyableValue && b instanceof CopyableValue)
				return ((CopyableValue) a).compare((CopyableValue) b);
			return ((Comparable) a).compareTo(b);
		}
	};

	private static final class NullsLast implements Comparator {
		private final Comparator order;

		NullsLast(Comparator order) {
			this.order = order;
		}

		public int compare(Object a, Object b) {
			if (a == null)
				return b == null ? 0 : 1;
			if (b == null)
				return -1;
			return order.compare(a, b);
		}
	}
}
