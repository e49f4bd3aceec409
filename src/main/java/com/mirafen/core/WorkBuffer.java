package com.mirafen.core;

/**
 * A growing buffer of ints a computation reuses for its scratch values.
 */
public class WorkBuffer {
	private int[] values = new int[16];
	private int size;

	public WorkBuffer() {
	}

	public void clear() {
		size = 0;
	}

	public void add(int value) {
		if (size == values.length) {
			int[] grown = new int[values.length * 2];
			System.arraycopy(values, 0, grown, 0, size);
			values = grown;
		}
		values[size++] = value;
	}

	public int get(int index) {
		return values[index];
	}

	public int size() {
		return size;
	}
}
