package com.mirafen.drawing;

/**
 * Draws groups: the objects of the group, back to front, each with its own renderer.
 */
class GroupNodeHandler extends SelectionRenderer
{
	GroupNodeHandler(SheetView view)
	{
		super(view);
	}

	@Override
	void drawBase(DrawHandler state, ShapeView view)
	{
		if (!(view instanceof GroupNode))
			return;
		for (ShapeView child = ((GroupNode) view).getFirst(); child != null; child = child.getNext())
		{
			if (child.getCache() != null)
				child.getCache().render(state, child);
		}
	}

	@Override
	void drawOutline(DrawHandler state, ShapeView view)
	{
	}
}
