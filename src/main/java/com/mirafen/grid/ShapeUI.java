package com.mirafen.grid;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;

/**
 * The input side of something shown in a grid: a sheet view's controller, the handler of a
 * control's button. The grid asks the UI that has the focus (the focused UI) for what an input
 * does; the input calls themselves are those of InputHandler.
 */
public abstract class ShapeUI extends AbstractArray
{
	/** the zoom of the sheet the UI is shown at (1 = 100%) */
	protected double scale = 1;

	protected ShapeUI()
	{
	}

	protected ShapeUI(ShapeUI source, CopyInfo info)
	{
		super(source, info);
		scale = source.scale;
	}

	/**
	 * The zoom of the sheet the UI is shown at changed (1 = 100%).
	 */
	public void setScale(double scale)
	{
		this.scale = scale;
	}
}
