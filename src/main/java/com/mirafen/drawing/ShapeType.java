package com.mirafen.drawing;

/**
 * The kind of a drawing object as its style gives it (ShapeTypes lists them).
 */
public final class ShapeType
{
	private final short style;

	ShapeType(short style)
	{
		this.style = style;
	}

	/** the style of the objects of this kind */
	public short getStyle()
	{
		return style;
	}
}
