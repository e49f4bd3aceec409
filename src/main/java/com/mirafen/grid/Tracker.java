package com.mirafen.grid;

/**
 * Follows a mouse drag over a view: prepare tells whether the tracker takes the press at the
 * pointer, onStart begins the drag, track follows each move, execute ends it at the release and
 * complete after a click without a drag.
 */
public abstract class Tracker
{
	public boolean prepare()
	{
		return true;
	}

	public boolean onStart()
	{
		return true;
	}

	public boolean track()
	{
		return true;
	}

	public boolean execute()
	{
		return true;
	}

	public boolean complete()
	{
		return true;
	}

	public boolean isActive()
	{
		return false;
	}

	/** the view scrolled by x, y while the drag goes on */
	public void shiftBy(int x, int y)
	{
	}
}
