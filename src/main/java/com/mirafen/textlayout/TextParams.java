package com.mirafen.textlayout;

/**
 * How SizeProvider.layoutText lays a text out: its font, its alignment in the box (horizontal
 * 1 left, 2 center, 3 right; vertical 0 top, 1 center, 2 bottom) and its orientation (0 none,
 * 1 stacked, 2 turned 90 degrees counterclockwise, 3 turned 90 degrees clockwise).
 */
public class TextParams
{
	private CellFormat format;
	private int horizontalAlignment;
	private int verticalAlignment;
	private int rotation;

	public CellFormat getFormat()
	{
		return format;
	}

	public void setFormat(CellFormat format)
	{
		this.format = format;
	}

	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int alignment)
	{
		this.horizontalAlignment = alignment;
	}

	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	public void setVerticalAlignment(int alignment)
	{
		this.verticalAlignment = alignment;
	}

	public int getRotation()
	{
		return rotation;
	}

	public void setRotation(int rotation)
	{
		this.rotation = rotation;
	}
}
