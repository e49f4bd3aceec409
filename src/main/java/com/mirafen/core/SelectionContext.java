package com.mirafen.core;

/**
 * Where a change of a selection comes from: the user (true for fromUser) or the program; a
 * change from the program does not scroll the view to the new selection.
 */
public class SelectionContext
{
	public final boolean fromUser;

	public SelectionContext(boolean fromUser)
	{
		this.fromUser = fromUser;
	}
}
