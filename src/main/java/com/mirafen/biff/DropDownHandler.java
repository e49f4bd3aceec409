package com.mirafen.biff;

import com.mirafen.GRObject;
import com.mirafen.grid.ShapeUI;
import com.mirafen.collation.AbstractArray;

public class DropDownHandler extends AbstractArray
{
	protected final CellEditor.DropDownButton button;
	protected EventSession session;
	
	public DropDownHandler( CellEditor.DropDownButton cellEditor )
	{
		button = cellEditor;
		session = null;
	}
	
	public CellEditor.DropDownButton getButton()
	{
		return button;
	}
	
	public EventSession getSession()
	{
		return session;
	}
	
	protected boolean isEnabled()
	{
		return true;
	}
	
	public void reset()
	{
		session = null;
	}
	
	/**
	 * Selection happens only when the focused UI is a EditHost.
	 */
	public void select()
	{
		ShapeUI fps = button.view.getGrid().getFocusedUI();
		if ( fps instanceof EditHost )
			((EditHost)fps).select( new GRObject( button.target ) );
	}
	
	/**
	 * Only a press with no open session acts, and later presses are ignored until reset clears it.
	 * The button is marked active and activated before the session opens. isEnabled is always true
	 * here, so click runs only when a subclass returns false.
	 */
	public void press( int x, int y )
	{
		if ( session == null )
		{
			if ( isEnabled() )
			{
				button.active = true;
				button.activate();
				session = button.view.getGrid().openSession( button );
			}
			else
				button.click();
		}
	}
}
