package com.mirafen.biff.filter;

import com.mirafen.biff.Sheet2;
import com.mirafen.filter.AutoFilterRange;

/**
 * The filter state of a sheet: the auto filter of its rows. A sheet makes it on first use.
 */
public class PrintState
{
	private final Sheet2 sheet;
	private AutoFilterRange filter;

	public PrintState(Sheet2 sheet)
	{
		this.sheet = sheet;
	}

	public Sheet2 getSheet()
	{
		return sheet;
	}

	/**
	 * The sheet's auto filter, made when first asked for.
	 */
	public AutoFilterRange getFilter()
	{
		if (filter == null)
			filter = new AutoFilterRange(sheet);
		return filter;
	}

	/**
	 * Whether the auto filter has columns set, so that it decides which rows are shown.
	 */
	public boolean isFiltered()
	{
		return filter != null && filter.getCount() != 0;
	}

	/**
	 * While rows are filtered, their hidden state belongs to the filter and is not changed by
	 * other edits.
	 */
	public boolean isLocked()
	{
		return isFiltered();
	}
}
