package com.mirafen.ui;

import com.mirafen.textlayout.ClipRect;

/**
 * Told by the in-cell editor when it wants other bounds (its text grew) and when it moved.
 */
public interface PopupListener
{
	/**
	 * The editor wants the bounds in edit; the listener changes edit to the bounds it gets and
	 * returns true when they changed.
	 */
	boolean adjustEditorBounds(ClipRect edit);

	/**
	 * The editor moved; col1..col2 and row1 are the cells it now covers.
	 */
	void onEditorMoved(TextHost editor, int col1, int col2, int row1);
}
