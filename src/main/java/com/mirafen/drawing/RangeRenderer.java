package com.mirafen.drawing;

/**
 * Draws form controls and embedded objects: their frame (the component of the object paints its
 * content over it).
 */
class RangeRenderer extends SelectionRenderer
{
	private final com.mirafen.textlayout.Rect area = new com.mirafen.textlayout.Rect();

	RangeRenderer(SheetView view)
	{
		super(view);
	}

	/**
	 * The transform of an object of kind 2 puts the origin at its corner (ShapeView.update): the
	 * frame is drawn there.
	 */
	@Override
	com.mirafen.textlayout.Rect frameOf(ShapeView view)
	{
		area.set(0, 0, view.getRect().getWidth(), view.getRect().getHeight());
		return area;
	}

	/** An embedded chart paints its chart over the frame, in the object's rectangle. */
	@Override
	void drawOverlay(DrawHandler state, ShapeView view)
	{
		if (view instanceof com.mirafen.biff.FormulaEditorCell)
			state.drawGraphic(((com.mirafen.biff.FormulaEditorCell) view).getChart(), frameOf(view));
	}
}
