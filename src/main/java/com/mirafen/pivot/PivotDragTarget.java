package com.mirafen.pivot;

import com.mirafen.biff.CursorKind;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Region;
import com.mirafen.biff.SelectionList;
import com.mirafen.biff.Sheet2;

class PivotDragTarget extends CellAction {

	private PivotTable pivot;
	private Worksheet sheet;
	private int rowIndex;
	private boolean wasDragging;

	PivotDragTarget(PointerEvent evt) {
		super(evt, (short) 26, CursorKind.DRAG);
	}

	@Override
	public boolean hitTest() {
		if (isActive()) {
			wasDragging = isDragging() && context.getView().getSelectionHandler().isMoving();
			Sheet2 cells = context.getDocument().getActiveSheet();
			int c, r;
			// Match the position against the column label's frame.
			c = getRow();
			r = getColumn();
			// Unless dragging, the pointer must not be too far inside the cell.
			if (wasDragging || !(cellOffsets.getOffsetX() - r > 0.25) && !isDragging()) {
				int count = cells.getPivotCount();
				while (--count >= 0) {
					sheet = cells.getPivot(count);
					pivot = sheet.frameRows();

					Region rect = pivot.getRanges();
					rowIndex = -1;
					int count2 = rect.size();
					while (--count2 >= 0) {
						RangeBase el = rect.get(count2);

						if (c != el.top() || r != el.left() + 1)
							continue;
						rowIndex = count2;
						break;
					}
					if (rowIndex >= 0)
						return true;
				}
			}
		}
		sheet = null;
		pivot = null;
		return false;
	}

	/**
	 * A drag that starts on a page field picks the field up.
	 */
	@Override
	public boolean startDrag() {
		return perform();
	}

	/**
	 * Where a drag is let go on a page field, the field picked up is dropped before it.
	 */
	@Override
	public boolean mouseUp() {
		if (!isDragging())
			return super.mouseUp();
		return !hitTest() || perform();
	}

	@Override
	public boolean perform() {
		SelectionList sel = getCurrentSheet().getSelection();
		SelectionHandler mgr = context.getView().getSelectionHandler();
		FormulaChain anchor = (FormulaChain)pivot.getItem(rowIndex);

		// Only act when continuing or when the cell is not part of the selection.
		if (getState() == 1 ||
				!sel.containsCell(getRow(), getColumn())) {
			if (wasDragging)
				mgr.drop(anchor);
			else
				mgr.pickUp(anchor);
		}
		super.perform();
		return true;
	}

}
