package com.mirafen.textlayout;

import com.mirafen.collation.StringSink;

/**
 * A paragraph of text being laid out: its characters, their base font and its direction (0 taken
 * from the text, 1 left to right, 2 right to left).
 */
public class ActiveCell
{
	private final StringSink text = new StringSink();

	private final CellFormat format = new CellFormat();

	private short direction;

	public ActiveCell()
	{
	}

	public StringSink getText()
	{
		return text;
	}

	public void setText(StringSink source)
	{
		text.clear();
		text.append(source);
	}

	public CellFormat getFormat()
	{
		return format;
	}

	public int getRunDirection()
	{
		return direction;
	}

	public void setDirection(short direction)
	{
		this.direction = direction;
	}
}
