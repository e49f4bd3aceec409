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
}
