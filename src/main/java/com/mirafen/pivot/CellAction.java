package com.mirafen.pivot;

import com.mirafen.biff.CursorKind;
import com.mirafen.biff.SheetObject;
import com.mirafen.ui.Handle;

class CellAction extends SheetObject
{
	final GridContext context;

	CellAction(GridContext context, short code, Handle.Kind kindCode)
	{
		super(context, context.getWorkbook(), code, false, kindCode);
		this.context = context;
	}

	/**
	 * Always false, so the hit tests of the subclasses never hit.
	 */
	final boolean isReady()
	{
		return false;
	}

	@Override
	protected Handle createHandle(Handle.Mode kind)
	{
		return new CursorKind(this, kind, getCurrentSheet().getSelections());
	}
}
