package com.mirafen.drawing;

/**
 * Draws form controls and embedded objects: their frame (the component of the object paints its
 * content over it).
 */
class RangeRenderer extends SelectionRenderer
{
	RangeRenderer(SheetView view)
	{
		super(view);
	}
}
