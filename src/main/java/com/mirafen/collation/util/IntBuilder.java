package com.mirafen.collation.util;

/**
 * A growing list of ints, turned into an array when done.
 */
public class IntBuilder {

	private int[] values = new int[8];

	private int size;

	public IntBuilder() {
	}

	public void add(int value) {
		ensureCapacity(size + 1);
		values[size++] = value;
	}

	public void ensureCapacity(int capacity) {
		if (capacity > values.length) {
			int[] grown = new int[Math.max(capacity, values.length * 2)];
			System.arraycopy(values, 0, grown, 0, size);
			values = grown;
		}
	}

	/** drops the room that is not used */
	public void shrink() {
		if (values.length > size) {
			int[] exact = new int[size];
			System.arraycopy(values, 0, exact, 0, size);
			values = exact;
		}
	}

	public int[] toArray() {
		int[] result = new int[size];
		System.arraycopy(values, 0, result, 0, size);
		return result;
	}
}
