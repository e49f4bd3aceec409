package com.mirafen.pivot;

/**
 * An area of a pivot sheet that holds fields.
 */
public interface Handler {
	/**
	 * 1 the rows, 2 the columns, 3 the page fields, 4 the data.
	 */
	short getKind();
}
