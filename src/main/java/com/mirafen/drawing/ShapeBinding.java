package com.mirafen.drawing;

import com.mirafen.action.ActionRunner;

/**
 * The runner of an action bound to a drag of the drawing tools; it knows the drag it ends.
 */
public class ShapeBinding extends ActionRunner
{
	/** the key drag actions of drawing objects are bound under */
	public static final ActionRunner.Key typeA = new ActionRunner.Key();

	private final CellDragOperation operation;

	public ShapeBinding(CellDragOperation operation, ActionRunner.Action action)
	{
		super(action);
		this.operation = operation;
	}
}
