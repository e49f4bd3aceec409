package com.mirafen.pivot;

/**
 * Moves a pivot field by the pointer: the field picked up is dropped before the field it is
 * dropped on, in that field's area.
 */
public class SelectionHandler {
	private FormulaChain moving;

	/**
	 * True while a field is picked up.
	 */
	public boolean isMoving() {
		return moving != null;
	}

	public void pickUp(FormulaChain field) {
		moving = field;
	}

	/**
	 * Drops the field picked up before the target field; the target's own area takes it, and the
	 * table is laid out again at once.
	 */
	public void drop(FormulaChain target) {
		FormulaChain field = moving;
		moving = null;
		if (field == null || field == target) {
			return;
		}
		CellHandler to = target.getHandler();
		if (to == null) {
			return;
		}
		int position = to.indexOf(target);
		CellHandler from = field.getHandler();
		try {
			to.moveNode(from, field, position < 0 ? 0 : position);
		} catch (com.mirafen.CellException e) {
			// a field the area refuses stays where it was
			return;
		}
		field.getWorksheet().refresh();
	}
}
