package com.mirafen.drawing;

import com.mirafen.biff.EditHost;
import com.mirafen.biff.TextObject;
import com.mirafen.textlayout.LayoutBox;
import com.mirafen.textlayout.Rect;
import com.mirafen.ui.EditorComponent;

/**
 * Edits the text of a drawing object in place: beginEdit lays the in-place text editor of the
 * window the layer is shown in (EditHost.handleTextWithLayout, an InlineTextEditor) over the
 * object with its text, and endEdit stores the edited text in the object and ends the edit.
 */
public class InPlaceEditor
{
	private final SheetView view;

	public InPlaceEditor(SheetView view)
	{
		this.view = view;
	}

	/** the controller of the window the layer is shown in, null for none */
	private EditHost host()
	{
		return view != null && view.controller instanceof CellEditHandler
				? ((CellEditHandler) view.controller).getHost() : null;
	}

	/** starts editing the text in the rectangle; an edit already running is ended first */
	public void beginEdit(TextObject content, Rect area)
	{
		EditHost host = host();
		if (host == null || content == null)
			return;
		LayoutBox box = new LayoutBox();
		box.set(area);
		host.handleTextWithLayout(content, box);
	}

	/** true while the component is the editor of a text */
	public boolean isEditing(EditorComponent component)
	{
		EditHost host = host();
		return host != null && host.dispatchEvent(component);
	}

	/**
	 * Ends the edit and stores the edited text in the object (the window's editor does; every
	 * caller accepts the edit).
	 */
	public void endEdit(boolean accept)
	{
		EditHost host = host();
		if (accept && host != null && host.isPanelLocked())
			host.setPopupVisible(false);
		if (view != null)
			view.repaint();
	}
}
