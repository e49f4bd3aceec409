package com.mirafen.textlayout;

/**
 * One run of a rich text: the font from the character position start on.
 */
public class FormatRun
{
	public int start;

	public CellFormat format;

	public FormatRun()
	{
	}
}
