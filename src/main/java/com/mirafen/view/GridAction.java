package com.mirafen.view;

import com.mirafen.action.ActionRunner;
import com.mirafen.grid.HandlerChain;
import com.mirafen.grid.Tracker;
import com.mirafen.grid.UndoableAction;

/**
 * A tracker of a tool of a view (a drag over the grid): it knows the handler chain it belongs to,
 * the pointer (getColumn/getMouseX is x, getRow/getMouseY is y), the tool it shows and an action
 * that can be bound to it; execute runs the bound action (false when none ran, so the tool commits
 * its own change).
 */
public abstract class GridAction extends Tracker
{
	/** records undo records of the changes of the tool */
	public class Undo
	{
		public boolean isEnabled()
		{
			return handler.isUndoEnabled();
		}

		public void record(UndoableAction action)
		{
			handler.addUndo(action);
		}
	}

	protected final HandlerChain handler;
	protected final short actionCommand;
	protected final boolean direct;
	protected final ActionRunner.Key key;

	/** the handle a resize drags */
	public short dragHandle;
	/** the handler the undo records go to */
	public final HandlerChain editHandler;
	public final Undo undo = new Undo();

	private short tool;
	private ActionRunner.Action action;

	protected GridAction(HandlerChain handler, short actionCommand, boolean direct)
	{
		this(handler, actionCommand, direct, null);
	}

	protected GridAction(HandlerChain handler, short actionCommand, boolean direct, ActionRunner.Key key)
	{
		this.handler = handler;
		this.editHandler = handler;
		this.actionCommand = actionCommand;
		this.direct = direct;
		this.key = key;
		this.tool = actionCommand;
	}

	public HandlerChain getHandler()
	{
		return handler;
	}

	/** the view the tool works on */
	public Object getView()
	{
		return handler.getView();
	}

	public int getColumn()
	{
		return handler.getLocation().getX();
	}

	public int getRow()
	{
		return handler.getLocation().getY();
	}

	public int getMouseX()
	{
		return handler.getLocation().getX();
	}

	public int getMouseY()
	{
		return handler.getLocation().getY();
	}

	public boolean isControlDown()
	{
		return handler.getLocation().isControlDown();
	}

	public boolean isShiftDown()
	{
		return handler.getLocation().isShiftDown();
	}

	/** the tool (pointer shape) the drag shows now */
	public void setTool(short tool)
	{
		this.tool = tool;
	}

	public void setDragHandle(short handle)
	{
		this.dragHandle = handle;
	}

	/** binds an action the drag ends in */
	public void bind(ActionRunner.Action action)
	{
		this.action = action;
	}

	/**
	 * Runs the bound action; false if there is none or it did not handle the drag.
	 */
	@Override
	public boolean execute()
	{
		if (action == null)
			return false;
		return createRunner(action).run();
	}

	/** the runner of the bound action */
	protected ActionRunner createRunner(ActionRunner.Action action)
	{
		return new ActionRunner(action)
		{
		};
	}
}
