package com.mirafen.textlayout;

/**
 * How a text is drawn into its box: horizontal alignment (0 general, 1 left, 2 centre, 3 right),
 * vertical alignment, font size in points and wrapping.
 */
public class TextStyle
{
	public static final int LEFT = 1;
	public static final int CENTER = 2;
	public static final int RIGHT = 3;

	private int align;
	private int verticalAlign = 1;
	private int size = 10;
	private boolean wrap;
	private boolean clipped = true;

	public void copy(TextStyle other, Object info)
	{
		align = other.align;
		verticalAlign = other.verticalAlign;
		size = other.size;
		wrap = other.wrap;
		clipped = other.clipped;
	}

	public boolean isRightAligned()
	{
		return align == RIGHT;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setClipped(boolean clipped)
	{
		this.clipped = clipped;
	}
}
