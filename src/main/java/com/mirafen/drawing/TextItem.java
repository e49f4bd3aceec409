package com.mirafen.drawing;

import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.CellFormat;

/**
 * A text a draw handler draws into a rectangle: the text of a drawing object with its font and
 * the layout flags (SizeProvider's alignment and wrap flags).
 */
public class TextItem
{
	public final StringSink text;
	public final CellFormat format;
	public final long flags;

	public TextItem(StringSink text, CellFormat format, long flags)
	{
		this.text = text;
		this.format = format;
		this.flags = flags;
	}
}
