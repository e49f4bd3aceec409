package com.mirafen.drawing;

/**
 * The kinds of drawing objects: auto shapes (lines, rectangles, ovals, text boxes, ...), form
 * controls and embedded charts, pictures, and groups.
 */
public interface ShapeTypes
{
	public static final ShapeType SHAPE = new ShapeType((short) 1);
	public static final ShapeType CONTROL = new ShapeType((short) 2);
	public static final ShapeType PICTURE = new ShapeType((short) 3);
	/** a group of objects */
	public static final ShapeType SPECIAL = new ShapeType((short) 4);
}
