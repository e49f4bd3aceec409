package com.mirafen.grid;

/**
 * An edit that can be undone and redone.
 */
public interface Undoable
{
	void undo();

	void redo();
}
