package com.mirafen.ui;

import com.mirafen.grid.Undoable;

import java.util.ArrayList;

/**
 * The undo history of a view: the edits done, newest last, and the edits undone that can be done
 * again. Adding an edit drops the edits that could be redone. A disabled manager keeps nothing.
 */
public class UndoManager
{
	private final ArrayList<Undoable> done = new ArrayList<Undoable>();
	private final ArrayList<Undoable> undone = new ArrayList<Undoable>();
	private boolean enabled = true;
	private int limit = 100;

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Turning the history off forgets what it holds.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if (!enabled)
			clear();
	}

	/** the most edits kept; older ones are dropped */
	public void setLimit(int limit)
	{
		this.limit = Math.max(1, limit);
		trim();
	}

	public void addEdit(Undoable edit)
	{
		if (edit == null)
			return;
		if (!enabled)
		{
			release(edit);
			return;
		}
		for (Undoable u : undone)
			release(u);
		undone.clear();
		done.add(edit);
		trim();
	}

	public boolean canUndo()
	{
		return !done.isEmpty();
	}

	public boolean canRedo()
	{
		return !undone.isEmpty();
	}

	/**
	 * Undoes the newest edit; false when there is none.
	 */
	public boolean undo()
	{
		if (done.isEmpty())
			return false;
		Undoable edit = done.remove(done.size() - 1);
		edit.undo();
		undone.add(edit);
		return true;
	}

	/**
	 * Does the newest undone edit again; false when there is none.
	 */
	public boolean redo()
	{
		if (undone.isEmpty())
			return false;
		Undoable edit = undone.remove(undone.size() - 1);
		edit.redo();
		done.add(edit);
		return true;
	}

	public void clear()
	{
		for (Undoable u : done)
			release(u);
		for (Undoable u : undone)
			release(u);
		done.clear();
		undone.clear();
	}

	private void trim()
	{
		while (done.size() > limit)
			release(done.remove(0));
	}

	private static void release(Undoable edit)
	{
		if (edit instanceof com.mirafen.biff.UndoableEdit)
			((com.mirafen.biff.UndoableEdit) edit).dispose();
	}
}
