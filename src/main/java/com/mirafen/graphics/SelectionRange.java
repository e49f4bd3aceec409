package com.mirafen.graphics;

/**
 * The range of cells a painter shows selected (first and last row and column, inclusive).
 */
public class SelectionRange
{
	public int firstRow;
	public int firstColumn;
	public int lastRow;
	public int lastColumn;

	public SelectionRange()
	{
	}

	public SelectionRange(int firstRow, int firstColumn, int lastRow, int lastColumn)
	{
		this.firstRow = firstRow;
		this.firstColumn = firstColumn;
		this.lastRow = lastRow;
		this.lastColumn = lastColumn;
	}

	public boolean contains(int row, int column)
	{
		return row >= firstRow && row <= lastRow && column >= firstColumn && column <= lastColumn;
	}
}
