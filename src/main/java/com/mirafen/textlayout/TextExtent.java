package com.mirafen.textlayout;

/**
 * The width and height a piece of text takes when drawn, in pixels.
 */
public class TextExtent
{
	public int width;
	public int height;

	public TextExtent()
	{
	}
}
