/*
 * Holds a mutable point with long coordinates, set outright or shifted in place.
 */
package com.mirafen.textlayout;

/**
 * A point with long coordinates.
 */
public class LongPoint
{
	public long x;
	public long y;

	public LongPoint(long x, long y)
	{
		this.x = x;
		this.y = y;
	}

	public void set(long x, long y)
	{
		this.x = x;
		this.y = y;
	}

	public void translate(long dx, long dy)
	{
		x += dx;
		y += dy;
	}
}
