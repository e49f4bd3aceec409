/*
 * Rubber-band selection of drawing objects. prepare accepts the drag only in object selection
 * mode, with a valid pane, and when the drag starts on empty space. While dragging, applyRange
 * draws the outline; commit then selects the objects inside it.
 */
package com.mirafen.drawing;

import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Rect;

/**
 * Selects the drawing objects inside a rectangle dragged over a pane (when the handler is in the
 * object selection mode, selection type 3).
 */
class CellStyleTool extends CellDragOperation
{
	private final Rect area = new Rect();

	CellStyleTool(CellEditHandler handler)
	{
		super(handler, (short) 36, true);
	}

	@Override
	public boolean prepare()
	{
		// cellIndex picks the pane that commit walks, so a negative one refuses the drag.
		if (!super.prepare() || cellIndex < 0)
			return false;
		CellEditHandler handler = (CellEditHandler) getHandler();
		// A drag that starts on an object is refused here.
		return handler.getSelectionType() == 3 && ((SheetView) getView()).findObjectAt(getColumn(), getRow()) == null;
	}

	@Override
	protected void commit() throws com.mirafen.collation.EditException, CellErrorCodes
	{
		SheetView sheet = (SheetView) getView();
		// Normalised corners: dragging from (50,40) to (10,20) gives the area 10,20 to 50,40.
		area.set(Math.min(startPoint.x, endPoint.x), Math.min(startPoint.y, endPoint.y), Math.max(startPoint.x, endPoint.x),
				Math.max(startPoint.y, endPoint.y));
		SelectionSet selection = sheet.getSelection();
		boolean first = true;
		for (ShapeView s = sheet.getPane(cellIndex, 3).getFirstObject(); s != null; s = s.getNext())
		{
			if (!area.contains(s.getRect()))
				continue;
			// The first object inside replaces the selection and later ones are added; when none
			// lies inside, the selection stays as it was.
			if (first)
				selection.selectOnly(s.getShape(), (short) 0);
			else
				selection.select(s.getShape(), (short) 0);
			first = false;
		}
	}

	@Override
	protected void applyRange(DrawHandler handler, Point2 from, Point2 to)
	{
		// The width and height are absolute values, so the outline draws in any drag direction.
		handler.drawRect(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.abs(to.x - from.x), Math.abs(to.y - from.y));
	}

	@Override
	protected boolean isExtending()
	{
		return false;
	}
}
