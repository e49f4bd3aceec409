package com.mirafen.textlayout;

/**
 * How an area (a chart series, point or plot area) is filled and framed: whether it has a fill
 * and a border line, and the fill style code.
 */
public class FillFormat
{
	private boolean fill = true;
	private boolean border = true;
	private int fillStyle;

	public FillFormat()
	{
	}

	public FillFormat(boolean fill, boolean border, int fillStyle)
	{
		this.fill = fill;
		this.border = border;
		this.fillStyle = fillStyle;
	}

	public boolean hasFill()
	{
		return fill;
	}

	public void setFill(boolean fill)
	{
		this.fill = fill;
	}

	public boolean hasBorder()
	{
		return border;
	}

	public int getFillStyle()
	{
		return fillStyle;
	}

	public void setFillStyle(int style)
	{
		fillStyle = style;
	}
}
