package com.mirafen.core;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Holds a selection that is made only when it is first needed: obtain makes it with create, peek
 * gives it or null, release drops it.
 */
public abstract class SelectionHolder
{
	private SelectionBase selection;

	/** makes the selection */
	protected abstract SelectionBase create();

	public boolean exists()
	{
		return selection != null;
	}

	public SelectionBase obtain()
	{
		if (selection == null)
			selection = create();
		return selection;
	}

	public SelectionBase peek()
	{
		return selection;
	}

	public void release()
	{
		selection = null;
	}

	/**
	 * Takes a copy of the other holder's selection, or none when it has none.
	 */
	public void copy(SelectionHolder other, CopyInfo info)
	{
		if (other.selection == null)
		{
			selection = null;
			return;
		}
		SelectionBase mine = obtain();
		mine.copy((CopyableValue) other.selection, info);
	}
}
