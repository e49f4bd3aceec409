package com.mirafen.drawing;

import com.mirafen.GRObject;

/**
 * What hosts the drawing objects of a sheet window for the user: it selects an object, shows
 * it, and is told when the user changed one.
 */
public interface DrawingHost
{
	/** makes the object the selected one */
	void select(GRObject object);

	/** brings the object into view */
	void showObject(GRObject object);

	/** the user changed the object (a check box was toggled) */
	void objectChanged(GRObject object);
}
