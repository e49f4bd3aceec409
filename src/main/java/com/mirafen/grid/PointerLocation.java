package com.mirafen.grid;

/**
 * Where the pointer is in a view (pixels) and which modifier keys are down.
 */
public class PointerLocation
{
	private int x;
	private int y;
	private boolean shiftDown;
	private boolean controlDown;

	public void set(int x, int y, boolean shiftDown, boolean controlDown)
	{
		this.x = x;
		this.y = y;
		this.shiftDown = shiftDown;
		this.controlDown = controlDown;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public boolean isShiftDown()
	{
		return shiftDown;
	}

	public boolean isControlDown()
	{
		return controlDown;
	}
}
