package com.mirafen.textlayout;

/**
 * A width and a height.
 */
public class Span
{
	public long width;
	public long height;

	public Span()
	{
	}
}
