package com.mirafen.grid;

import com.mirafen.collation.CopyInfo;
import com.mirafen.ui.EditorComponent;
import com.mirafen.ui.TextHost;

/**
 * Takes the keyboard, mouse and focus input of a sheet component. Every call reports whether the
 * input was handled; a handler that does not handle an input leaves it to the next one (a drawing
 * layer's handler passes it on to the sheet's controller). Mouse positions are in the
 * coordinates of the component; the editor component is the one the input came from.
 */
public abstract class InputHandler extends ShapeUI
{
	/**
	 * One input call (a press, a release, ...) applied to a handler, so that a chain of handlers
	 * can offer the same input to each of its members.
	 */
	public abstract static class Procedure
	{
		/**
		 * Applies the input to the handler; true when it handled it.
		 */
		public abstract boolean invoke(InputHandler handler);
	}

	protected InputHandler()
	{
	}

	protected InputHandler(InputHandler source, CopyInfo info)
	{
		super(source, info);
	}

	public boolean keyPressed(EditorComponent component, int keyCode)
	{
		return false;
	}

	public boolean keyReleased(EditorComponent component, int keyCode)
	{
		return false;
	}

	public boolean keyTyped(EditorComponent component, char keyChar)
	{
		return false;
	}

	public boolean mousePressed(EditorComponent component, int x, int y)
	{
		return false;
	}

	public boolean mouseReleased(EditorComponent component, int x, int y)
	{
		return false;
	}

	public boolean mouseMoved(EditorComponent component, int x, int y)
	{
		return false;
	}

	public boolean mouseDoubleClicked(EditorComponent component, int x, int y)
	{
		return false;
	}

	public boolean mouseEntered(EditorComponent component, int x, int y)
	{
		return false;
	}

	public boolean mouseExited(EditorComponent component, int x, int y)
	{
		return false;
	}

	/**
	 * The component got the focus. False asks the sheet component to move the focus on again.
	 */
	public boolean focusGained(EditorComponent component)
	{
		return true;
	}

	public void focusLost(EditorComponent component)
	{
	}

	/**
	 * The text of a text host changed.
	 */
	public void textChanged(TextHost host)
	{
	}
}
