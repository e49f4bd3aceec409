package com.mirafen.grid;

import com.mirafen.CellException;
import com.mirafen.drawing.SheetView;

/**
 * A change of the drawing objects of a sheet view that can be undone and done again.
 */
public interface UndoableAction
{
	/** the kind of the action */
	public TypeKey getTypeKey();

	/** does the change (again) */
	public void execute(SheetView view) throws CellException;

	/** takes the change back */
	public void undo(SheetView view) throws CellException;
}
