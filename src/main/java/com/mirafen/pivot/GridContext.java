package com.mirafen.pivot;

import com.mirafen.biff.EditHost;
import com.mirafen.biff.SelectionModel;

/**
 * What the pointer tools of a pivot sheet work in: the grid they act on and the pivot selection
 * they change.
 */
public interface GridContext extends com.mirafen.ui.ViewHost {
	/**
	 * The grid the tools act on.
	 */
	EditHost getWorkbook();

	EditHost getBookView();

	EditHost getBook();

	/**
	 * The selection model whose active sheet the tools look at.
	 */
	SelectionModel getDocument();

	/**
	 * The context that records the entries picked during a drag.
	 */
	SheetContext getHost();

	/**
	 * The context that holds the pivot selection editor.
	 */
	SheetContext getPainter();

	/**
	 * The context that moves fields and steps through items.
	 */
	SheetContext getView();
}
