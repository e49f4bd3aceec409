package com.mirafen.grid;

import com.mirafen.ui.Handle;

/**
 * A pointer mode that drags something out of its component: the sheet component hands the drag
 * events of the drag-and-drop machinery back to the controller between beginDrag and endDrag.
 */
public interface DragHandler
{
	/**
	 * What is dragged, null while nothing is.
	 */
	Handle getDragSource();
}
