package com.mirafen.textlayout;

/**
 * The measured size of a block of text: filled in by SizeProvider.measureText with the width of
 * its widest line, its height and the number of lines.
 */
public class TextMetrics
{
	public int width;
	public int height;
	public int lineCount;
	public int lineHeight;

	public TextMetrics()
	{
	}

	public void set(int width, int height, int lineCount, int lineHeight)
	{
		this.width = width;
		this.height = height;
		this.lineCount = lineCount;
		this.lineHeight = lineHeight;
	}

	public int getHeight()
	{
		return height;
	}
}
