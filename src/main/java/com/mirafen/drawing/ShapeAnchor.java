package com.mirafen.drawing;

/**
 * Where a control is anchored when it is made: the cell it belongs to (row, column), 0-based.
 */
public class ShapeAnchor
{
	public final int row;
	public final int column;

	public ShapeAnchor(int row, int column)
	{
		this.row = row;
		this.column = column;
	}
}
