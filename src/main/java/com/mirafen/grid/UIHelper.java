package com.mirafen.grid;

/**
 * A helper a view of a drawing object keeps for the component that edits the object (a control of
 * a form); destroy releases it when the view is closed.
 */
public interface UIHelper
{
	public void destroy();
}
