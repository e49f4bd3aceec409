package com.mirafen.collation;

/**
 * A reference to one of the styles of a style table, by its index.
 */
public class StyleRef {
	private final int index;

	public StyleRef(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
