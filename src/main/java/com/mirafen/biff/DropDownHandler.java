package com.mirafen.biff;

import com.mirafen.GRObject;
import com.mirafen.grid.InputHandler;
import com.mirafen.grid.ShapeUI;
import com.mirafen.ui.EditorComponent;

/**
 * The input handler of a control's button (its view's UI): a press runs the action the handler
 * makes (createAction); the default action opens the drop-down list (press).
 */
public class DropDownHandler extends InputHandler
{
	protected final CellEditor.DropDownButton button;
	protected EventSession session;
	/** where the last press landed */
	int pressX, pressY;
	
	public DropDownHandler( CellEditor.DropDownButton cellEditor )
	{
		button = cellEditor;
		session = null;
		// the press that opened the list acts again once the list has closed
		if ( button != null )
			button.callback = new CellEditor.DropDownButton.Callback()
			{
				public void finished()
				{
					reset();
				}
			};
	}
	
	public CellEditor.DropDownButton getButton()
	{
		return button;
	}
	
	/** the action a press of the button runs */
	public CellEditor.DropDownAction createAction()
	{
		return new CellEditor.DropDownAction( this );
	}

	@Override
	public boolean mousePressed( EditorComponent component, int x, int y )
	{
		// every control of the pane is offered the press: only the one under it takes it
		if ( button == null || button.view == null || !button.view.getBounds().contains( x, y ) )
			return false;
		pressX = x;
		pressY = y;
		return createAction().onPress();
	}

	@Override
	public boolean mouseReleased( EditorComponent component, int x, int y )
	{
		if ( button == null || button.view == null || !button.view.getBounds().contains( x, y ) )
			return false;
		return createAction().onRelease();
	}

	/** the button is drawn at the zoom of the sheet */
	@Override
	public void setScale( double scale )
	{
		super.setScale( scale );
		if ( button != null )
			button.setPixelScale( (int) Math.round( scale * 100 ) );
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
