package com.mirafen.textlayout;

import com.mirafen.collation.StringSink;

/**
 * A short text laid out once in a font and color, kept with its measured size so that it can be
 * placed and drawn as a unit (SizeProvider.drawRichText), as the icons and labels of the sheet
 * tab strip are.
 */
public class RichText
{
	private final String text;
	private final CellFormat font;
	private final int color;
	private final int width;
	private final int height;

	public RichText(String text, CellFormat font, int color, int width, int height)
	{
		this.text = text;
		this.font = font;
		this.color = color;
		this.width = width;
		this.height = height;
	}

	/**
	 * The font runs of a string value, or null when it is plain text.
	 */
	public static FormatRuns getRuns(StringSink value)
	{
		return value instanceof RichString ? ((RichString) value).runs : null;
	}

	public String getText()
	{
		return text;
	}

	public CellFormat getFont()
	{
		return font;
	}

	public int getColor()
	{
		return color;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
