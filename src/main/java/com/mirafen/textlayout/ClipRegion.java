package com.mirafen.textlayout;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;

/**
 * An area made of rectangles added to and cut out of a first one, to be filled or clipped to at
 * once (the frame of a selection with the fill handle cut out). Rectangles are given by their
 * edges left, top, right, bottom, right and bottom exclusive, as textlayout.Rect holds them.
 */
public class ClipRegion
{
	private Area area = new Area();

	public ClipRegion()
	{
	}

	/** the region becomes the rectangle */
	public void setRectRgn(int left, int top, int right, int bottom)
	{
		area = new Area(rect(left, top, right, bottom));
	}

	public void setRectRgn(Rect r)
	{
		setRectRgn(r.left, r.top, r.right, r.bottom);
	}

	public void add(int left, int top, int right, int bottom)
	{
		area.add(new Area(rect(left, top, right, bottom)));
	}

	public void add(Rect r)
	{
		add(r.left, r.top, r.right, r.bottom);
	}

	public void subtract(int left, int top, int right, int bottom)
	{
		area.subtract(new Area(rect(left, top, right, bottom)));
	}

	public void subtract(Rect r)
	{
		subtract(r.left, r.top, r.right, r.bottom);
	}

	/** the region as a shape to fill or clip to */
	public Shape getShape()
	{
		return area;
	}

	private static Rectangle rect(int left, int top, int right, int bottom)
	{
		return new Rectangle(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
	}
}
