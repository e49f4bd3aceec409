package com.mirafen.core;

/**
 * A growing buffer of ints a computation reuses for its scratch values.
 */
public class WorkBuffer {
	private int[] values = new int[16];

	public WorkBuffer() {
	}
}
