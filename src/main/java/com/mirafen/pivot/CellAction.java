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
	 * True where the hit tests of the subclasses may hit: where the sheet allows pivot table use.
	 */
	final boolean isReady()
	{
		return isArmed();
	}

	/**
	 * The pivot tools take the pointer wherever the sheet allows pivot table use (an unprotected
	 * sheet, or a protected one that allows it): the controller asks their hit tests before any
	 * tool is pressed or active, and again where a drag is let go.
	 */
	@Override
	public boolean isArmed()
	{
		return getSheet().isFlagSet(0x2000);
	}

	@Override
	public boolean isActive()
	{
		return isArmed();
	}

	@Override
	protected Handle createHandle(Handle.Mode kind)
	{
		return new CursorKind(this, kind, getCurrentSheet().getSelections());
	}
}
