package com.mirafen.biff;

/**
 * A field header of a pivot table that a pointer hit: the field and the header's cell.
 */
public class ActiveTarget {
	private final Object field;
	private final int row;
	private final int column;

	public ActiveTarget(Object field, int row, int column) {
		this.field = field;
		this.row = row;
		this.column = column;
	}

	/**
	 * The field whose header was hit.
	 */
	public Object getField() {
		return field;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
