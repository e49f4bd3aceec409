package com.mirafen.textlayout;

import com.mirafen.collation.CopyableValue;

/**
 * A closed outline of a chart item (a pie slice, a bar) with the rectangle it covers, used to
 * paint it, hit-test it and export its shape.
 */
public class Outline extends PointList
{
	private final ClipRect bounds = new ClipRect();

	public Outline()
	{
	}

	/** The rectangle the outline covers, after the last change. */
	public ClipRect getBounds()
	{
		bounds.set(computeBounds());
		return bounds;
	}

	public boolean contains(int x, int y)
	{
		return pointCount > 2 && toPolygon().contains(x, y);
	}

	public java.awt.Shape getShape()
	{
		return toPolygon();
	}
}
