package com.mirafen.textlayout;

/**
 * An offset or a size in x and y.
 */
public class Offset
{
	public int x;
	public int y;

	public void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
