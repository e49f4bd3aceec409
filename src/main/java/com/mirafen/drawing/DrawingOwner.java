package com.mirafen.drawing;

/**
 * The owner of a selection of drawing objects (the selection of a sheet): it knows the drawing
 * layer the selected objects lie on and is told when the selection changes.
 */
public interface DrawingOwner
{
	/** the drawing layer the selected objects belong to */
	public Sheet getSheet();

	/** the selected objects changed */
	public void fireChanged();
}
