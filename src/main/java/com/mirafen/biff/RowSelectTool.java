/*
 * A pointer tool that accepts presses, drags and releases without acting, and reports move
 * handling as the sheet's snapEnabled flag.
 */
package com.mirafen.biff;

import com.mirafen.ui.PointerAction;

class RowSelectTool extends PointerAction
{
	@Override
	public boolean mousePressed()
	{
		return true;
	}
	
	@Override
	public boolean mouseMoved()
	{	
		final EditHost m = (EditHost)this.grid;
		final Grid sheet = (Grid)getComponent();
		
		return sheet.snapEnabled;
	}
	
	@Override
	public boolean mouseDragged()
	{
		return true;
	}
	
	@Override
	public boolean mouseReleased()
	{	
		return true;		
	}

	RowSelectTool(EditHost m)
	{
		super(m, (short)19 , true);
	}
}
