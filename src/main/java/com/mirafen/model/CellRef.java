package com.mirafen.model;

/**
 * The position of one cell of a sheet.
 */
public class CellRef {
	private final int row;
	private final int column;

	public CellRef(int row, int column) {
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
