package com.mirafen.drawing;

import java.awt.Shape;

/**
 * An outline a draw handler draws or fills as it is (in device coordinates).
 */
public class ShapeOutline
{
	private final Shape shape;

	public ShapeOutline(Shape shape)
	{
		this.shape = shape;
	}

	public Shape getShape()
	{
		return shape;
	}
}
