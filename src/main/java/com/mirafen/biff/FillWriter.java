package com.mirafen.biff;

import com.mirafen.drawing.FormattedCell;

/**
 * Sets the fill of a drawing object from the pattern code of an OBJ record: 0 no fill, 1 solid,
 * any other a pattern fill.
 */
public class FillWriter
{
	/** the drawing property: fill type (0 solid, 1 pattern) */
	static final short FILL_TYPE = 0x180;
	/** the drawing property: the object is filled */
	static final short FILLED = 0x1bb;

	private FillWriter()
	{
	}

	public static void apply(FormattedCell shape, short pattern)
	{
		shape.setFlag(FILLED, pattern != 0);
		shape.setValue(FILL_TYPE, pattern <= 1 ? 0 : 1);
	}
}
