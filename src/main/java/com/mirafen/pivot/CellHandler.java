package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.EditorCellState;

/**
 * One of the four areas of a pivot sheet (rows, columns, page fields, data): the fields placed in
 * it and the cells it takes.
 */
public interface CellHandler extends Handler {
	/**
	 * The position of the field in the area, or -1.
	 */
	int indexOf(FormulaChain field);

	/**
	 * Moves the field from the other area (null for none) to the position in this one.
	 */
	void moveNode(CellHandler from, BaseField field, int position) throws CellException;

	/**
	 * Takes the field out of the area.
	 */
	void detachNode(FormulaChain field);

	/**
	 * True when the area shows the item of the field.
	 */
	boolean acceptsItem(FormulaChain field, PivotItem item);

	/**
	 * True when the cell belongs to the area.
	 */
	boolean contains(int row, int column);

	/**
	 * True when the area puts something into the cell.
	 */
	boolean occupies(int row, int column);

	/**
	 * Takes an edit of one of the area's cells; false when the area does not take it.
	 */
	boolean edit(int row, int column, EditorCellState state) throws CellException;
}
