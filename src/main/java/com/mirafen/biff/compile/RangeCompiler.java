package com.mirafen.biff.compile;

import com.mirafen.biff.Cell;
import com.mirafen.biff.Range;
import com.mirafen.biff.Sheet2;

/**
 * Builds the compiled form of a range of one sheet: setRange chooses the range, build reads its
 * values.
 */
public class RangeCompiler
{
	private final Sheet2 sheet;
	private final Range range = new Range();
	/** the result of the last build, which the sheet hands out (Sheet2.getCompiled) */
	private CompiledRange last;

	public RangeCompiler(Sheet2 sheet)
	{
		this.sheet = sheet;
	}

	public void setRange(Range r)
	{
		range.assignFrom(r);
	}

	public CompiledRange build()
	{
		int rows = range.getLastRow() - range.getFirstRow() + 1;
		int cols = range.getLastCol() - range.getFirstCol() + 1;
		Object[][] values = new Object[rows][cols];
		for (int r = 0; r < rows; r++)
		{
			for (int c = 0; c < cols; c++)
			{
				Cell cell = sheet.getCell(range.getFirstRow() + r, range.getFirstCol() + c);
				values[r][c] = cell != null ? cell.getValue() : null;
			}
		}
		return last = new CompiledRange(range, values);
	}

	public CompiledRange getLast()
	{
		return last;
	}
}
