package com.mirafen.textlayout;

/**
 * The character fonts of a rich text value of a cell, as a style state reads and writes them: font
 * runs (see FormatRuns) with the lookups and edits a style state needs.
 */
public class FormatRecordArray extends FormatRuns
{
	public FormatRecordArray()
	{
	}

	/**
	 * Starts an empty array with one run: the font of the whole text.
	 */
	public void init(CellFormat format)
	{
		setFormat(format);
	}

	/**
	 * The index of the run that holds the character at position pos (0 when pos comes before
	 * every run).
	 */
	public int indexAt(int pos)
	{
		int index = 0;
		for (int i = 0; i < size(); i++)
		{
			if (position(i) <= pos)
				index = i;
			else
				break;
		}
		return index;
	}

	/**
	 * Gives the count characters from start the font; the text after them, up to the length end,
	 * keeps the font it had.
	 */
	public void apply(CellFormat format, int start, int count, int end)
	{
		if (count <= 0 || start >= end)
			return;
		int stop = start + count;
		if (stop < end && size() > 0)
		{
			addRun(get(indexAt(stop)), stop);
		}
		for (int i = 0; i < size(); i++)
		{
			if (position(i) > start && position(i) < stop)
				set(i, format);
		}
		addRun(format, start);
	}

	/**
	 * Merges neighbouring runs with equal fonts.
	 */
	public void compact()
	{
		finish();
	}
}
