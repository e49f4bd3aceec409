package com.mirafen.core;

/**
 * What a sort of a SortedArray runs with: its direction.
 */
public class SortContext {
	private boolean descending;

	public SortContext() {
	}

	public void setDescending(boolean descending) {
		this.descending = descending;
	}
}
