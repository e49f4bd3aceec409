package com.mirafen.textlayout;

/**
 * The pen a line is drawn with: colour, width and dash style (0 solid).
 */
public class LineStyle
{
	private int color;
	private int width = 1;
	private int style;
	private boolean auto = true;

	public LineStyle()
	{
	}

	public LineStyle(int color, int width, int style)
	{
		set(color, width, style);
	}

	public void set(int color, int width, int style)
	{
		this.color = color;
		this.width = width;
		this.style = style;
		auto = false;
	}

	public int getColor()
	{
		return color;
	}

	public int getWidth()
	{
		return width;
	}

	public int getStyle()
	{
		return style;
	}

	/** A pen not set by anyone: the default thin black line. */
	public boolean isDefault()
	{
		return auto;
	}
}
