package com.mirafen.biff;

/**
 * The axis of a shift of cells: ROWS when rows are inserted or deleted, COLUMNS for columns.
 * Records are asked whether they follow an edge shift along the axis.
 */
public final class Selection2
{
	public static final Selection2 ROWS = new Selection2(true);
	public static final Selection2 COLUMNS = new Selection2(false);

	private final boolean rows;

	private Selection2(boolean rows)
	{
		this.rows = rows;
	}

	@Override
	public String toString()
	{
		return rows ? "rows" : "columns";
	}
}
