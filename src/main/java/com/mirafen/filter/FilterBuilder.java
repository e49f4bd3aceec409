package com.mirafen.filter;

import com.mirafen.CellException;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.Cell;

/**
 * Keeps the criteria of the columns of an auto filter with its sheet: the range of the filter is
 * defined as the sheet's hidden filter database name, and the criteria of each column are stored
 * in the filter range by column.
 */
public class FilterBuilder
{
	private final AutoFilterRange owner;

	private final boolean hidden;

	private final boolean advanced;

	FilterBuilder(AutoFilterRange owner, boolean hidden, boolean advanced)
	{
		this.owner = owner;
		this.hidden = hidden;
		this.advanced = advanced;
	}

	/**
	 * Defines the range (text such as "A1:C9") as the filter database of sheet.
	 */
	public void define(Sheet2 sheet, String range) throws CellException
	{
		owner.setDatabaseRange(range, hidden, advanced);
	}

	/** a writer for the criteria of the column */
	public CriteriaWriter createWriter(Cell first, Cell second, int column, boolean and)
	{
		return new CriteriaWriter(first, second, column, and);
	}

	/** keeps the criteria written to criteria with the filter */
	public void write(CriteriaWriter criteria)
	{
		owner.putCriteria(criteria);
	}
}
