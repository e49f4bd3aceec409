package com.mirafen.graphics;

import com.mirafen.textlayout.Rect;

/**
 * Where a geometry is drawn: its rectangle.
 */
public class ShapeMetrics
{
	private final Rect bounds = new Rect();

	public ShapeMetrics()
	{
	}

	public ShapeMetrics(Rect bounds)
	{
		this.bounds.set(bounds);
	}

	public Rect getBounds()
	{
		return bounds;
	}
}
