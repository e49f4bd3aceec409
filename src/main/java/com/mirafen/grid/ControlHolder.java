package com.mirafen.grid;

/**
 * A control a view part hosts that is no AWT component itself but lives on a component of its own
 * (a nested sheet component): the component whose container is added to the view's component.
 */
public interface ControlHolder
{
	/** the component (a cursors.SheetComponent) that shows the control */
	Object getOwner();
}
