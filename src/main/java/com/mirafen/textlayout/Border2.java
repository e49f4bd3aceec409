package com.mirafen.textlayout;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;

/**
 * A line that can be drawn around something: a chart or cell line (LineBorder2) or a drawing
 * shape's outline (ShapeStyle). The border strokes turn it into a pen.
 */
public abstract class Border2 extends AbstractArray
{
	protected Border2()
	{
	}

	protected Border2(Border2 border, CopyInfo info)
	{
		super(border, info);
	}

	/**
	 * The line color, packed 0xRRGGBB.
	 */
	public abstract int getColor();

	public abstract boolean isVisible();
}
