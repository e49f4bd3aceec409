package com.mirafen.drawing.record;

import com.mirafen.grid.PrintSource;

/**
 * Where a view part was painted last: the component it was painted on and the offset of its
 * origin there. AWT controls a part hosts (a check box) are placed with it, and input on them is
 * handed to the component's controller.
 */
public class RenderOffsetTracker
{
	private PrintSource source;
	private int offsetX;
	private int offsetY;

	public RenderOffsetTracker(PrintSource source)
	{
		this.source = source;
	}

	/**
	 * Records a paint of the part on the component at the given origin.
	 */
	public void update(PrintSource source, int x, int y)
	{
		this.source = source;
		this.offsetX = x;
		this.offsetY = y;
	}

	public PrintSource getPrintSource()
	{
		return source;
	}

	public int getOffsetX()
	{
		return offsetX;
	}

	public int getOffsetY()
	{
		return offsetY;
	}
}
