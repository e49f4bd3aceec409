package com.mirafen.filter;

/**
 * Walks the data rows of an auto filter that the other columns' filters leave shown (the rows a
 * column's value list is made of). coversAll is true when no other column hides a row.
 */
public class RowCursor
{
	private final int[] rows;

	private final boolean all;

	private int index = -1;

	RowCursor(int[] rows, boolean all)
	{
		this.rows = rows;
		this.all = all;
	}

	public boolean coversAll()
	{
		return all;
	}

	/** moves to the next shown row; false after the last */
	public boolean next()
	{
		return ++index < rows.length;
	}

	public int getRow()
	{
		return rows[index];
	}
}
