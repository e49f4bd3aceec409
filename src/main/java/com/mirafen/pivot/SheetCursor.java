package com.mirafen.pivot;

/**
 * Walks the data cells of a pivot sheet, row by row.
 */
public abstract class SheetCursor {
	protected SheetCursor() {
	}

	/**
	 * Moves to the first data cell; false when the sheet has none.
	 */
	public abstract boolean first();

	/**
	 * Moves to the next data cell; false past the last one.
	 */
	public abstract boolean next();

	public abstract int getRow();

	public abstract int getColumn();

	/**
	 * The value of the current cell, or null for an empty one.
	 */
	public abstract CellValue getValue();
}
