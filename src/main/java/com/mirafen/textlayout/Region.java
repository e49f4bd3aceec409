package com.mirafen.textlayout;

/**
 * A screen region kept as a rectangle: the area of a view, of a pie slice or of a bar.
 */
public class Region extends ClipRect
{
	public Region()
	{
	}

	public void setFrom(ClipRect r)
	{
		set(r.left, r.top, r.width, r.height);
	}

	public ClipRect toRect()
	{
		return new ClipRect(left, top, width, height);
	}

	public boolean matches(Region other)
	{
		return other != null && left == other.left && top == other.top && width == other.width && height == other.height;
	}
}
