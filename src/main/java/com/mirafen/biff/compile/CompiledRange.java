package com.mirafen.biff.compile;

import com.mirafen.biff.Range;

/**
 * A range of a sheet prepared for formulas over it: the range and the cell values it held when it
 * was built. release frees the values.
 */
public class CompiledRange
{
	private final Range range;
	private Object[][] values;

	public CompiledRange(Range range, Object[][] values)
	{
		this.range = new Range(range);
		this.values = values;
	}

	public Range getRange()
	{
		return range;
	}

	/** the value of the cell at row, col of the range (0-based inside it), null when empty */
	public Object getValue(int row, int col)
	{
		return values == null ? null : values[row][col];
	}

	public void release()
	{
		values = null;
	}

	public boolean isReleased()
	{
		return values == null;
	}
}
