package com.mirafen.textlayout;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A shape drawn by path (an arc of a pie, a curved line), moved as a whole.
 */
public class PathShape
{
	private Shape shape;

	public PathShape(Shape shape)
	{
		this.shape = shape;
	}

	public Shape getShape()
	{
		return shape;
	}

	public java.awt.Rectangle getBounds()
	{
		return shape.getBounds();
	}

	public void translate(int dx, int dy)
	{
		shape = AffineTransform.getTranslateInstance(dx, dy).createTransformedShape(shape);
	}
}
