package com.mirafen.filter;

import com.mirafen.collation.Cell;

/**
 * The criteria of one column of an auto filter as they are kept with the sheet: the kind (0 none,
 * 1 criteria, 2 a value list, 4 and 8 an operand filter), the two criteria with their join and,
 * for a value list, the values shown.
 */
public class CriteriaWriter
{
	final Cell first;

	final Cell second;

	final int column;

	final boolean and;

	private int type;

	private Cell[] values = new Cell[0];

	CriteriaWriter(Cell first, Cell second, int column, boolean and)
	{
		this.first = first;
		this.second = second;
		this.column = column;
		this.and = and;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void setValues(Cell[] values)
	{
		this.values = values != null ? values : new Cell[0];
	}

	public Cell[] getValues()
	{
		return values;
	}
}
