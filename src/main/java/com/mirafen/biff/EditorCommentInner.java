package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.grid.GridController;

/**
 * Grid handler tied to one comment panel; copying is not supported.
 */
public class EditorCommentInner extends GridController {
	final transient EditorCommentPanel panel;

	public EditorCommentInner(EditorCommentPanel panel) {
		super(panel);
		this.panel = panel;
	}

	/**
	 * Both copy paths throw, so this handler cannot be duplicated.
	 */
	@Override
	protected CellArray createCopy(CopyInfo c) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void copyFrom(CopyableValue source, CopyInfo info) {
		throw new UnsupportedOperationException();
	}
}
