package com.mirafen.action;

/**
 * Runs an action bound to a tool (a command a drag ends in, instead of the tool's own commit).
 */
public abstract class ActionRunner
{
	/** an action a runner runs */
	public interface Action
	{
		public boolean perform(ActionRunner runner);
	}

	/** the key an action is bound to a tool under */
	public static class Key
	{
	}

	private final Action action;

	protected ActionRunner(Action action)
	{
		this.action = action;
	}

	public Action getAction()
	{
		return action;
	}

	/** runs the action; true if it handled the drag */
	public boolean run()
	{
		return action != null && action.perform(this);
	}
}
