package com.mirafen.grid;

/**
 * What the pointer does at the moment in a sheet component (the pointer tool under the mouse or
 * the one that is dragging): the cursor to show and which mouse events it takes for itself.
 */
public interface MouseMode
{
	/**
	 * Index of the cursor of the component's cursor table (0 the default arrow), -1 for no change.
	 */
	short getCursorId();

	boolean acceptsDoubleClick();

	boolean consumesDoubleClick();

	boolean consumesPress();

	boolean consumesRelease();

	/**
	 * True when the view follows the pointer even while no button is down.
	 */
	boolean tracksMotion();

	boolean updatesOnMove();

	boolean consumesMove();

	/**
	 * The drag the mode makes with the drag-and-drop machinery, null for none.
	 */
	DragHandler getDragHandler();
}
