/*
 * Holds a mutable width and height compared by value, so extents with equal sides are equal and
 * hash alike.
 */
package com.mirafen.textlayout;

/**
 * A width and a height.
 */
public class Extent
{
	public int width;
	public int height;

	public Extent()
	{
	}

	public Extent(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public Extent(Extent e)
	{
		this(e.width, e.height);
	}

	public final int width()
	{
		return width;
	}

	public final int height()
	{
		return height;
	}

	public void set(Extent e)
	{
		width = e.width;
		height = e.height;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Extent && ((Extent) obj).width == width && ((Extent) obj).height == height;
	}

	@Override
	public int hashCode()
	{
		// Mixes both sides, so Extent(2, 3) hashes to 65 and Extent(3, 2) to 95; very large sides
		// wrap around without error.
		return width * 31 + height;
	}

	@Override
	public String toString()
	{
		return "Extent(" + width + ", " + height + ")";
	}
}
