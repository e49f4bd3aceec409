package com.mirafen.drawing;

/**
 * Identifies a shape record of a sheet's drawing layer by its shape id.
 */
public class ShapeRef
{
	private final int shapeId;

	public ShapeRef(int shapeId)
	{
		this.shapeId = shapeId;
	}
}
