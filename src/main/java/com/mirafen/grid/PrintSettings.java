package com.mirafen.grid;

/**
 * What one print run prints: the page range (1-based, inclusive), the number of copies and
 * whether only the selected cells are printed.
 */
public class PrintSettings
{
	public int firstPage = 1;

	public int lastPage = Integer.MAX_VALUE;

	public int copies = 1;

	public boolean selectionOnly;

	public PrintSettings()
	{
	}

	public PrintSettings(int firstPage, int lastPage, int copies, boolean selectionOnly)
	{
		this.firstPage = firstPage;
		this.lastPage = lastPage;
		this.copies = copies;
		this.selectionOnly = selectionOnly;
	}
}
