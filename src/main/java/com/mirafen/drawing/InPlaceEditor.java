package com.mirafen.drawing;

import com.mirafen.biff.TextObject;
import com.mirafen.textlayout.Rect;
import com.mirafen.ui.EditorComponent;

/**
 * Edits the text of a drawing object in place: beginEdit starts on the text of the object (in the
 * rectangle of its view), the component that takes the keys is attached, and endEdit stores the
 * edited text (or drops it) and ends the edit.
 */
public class InPlaceEditor
{
	private final SheetView view;
	private TextObject target;
	private final Rect bounds = new Rect();
	private EditorComponent component;
	private String text;

	public InPlaceEditor(SheetView view)
	{
		this.view = view;
	}

	/** starts editing the text in the rectangle */
	public void beginEdit(TextObject content, Rect area)
	{
		if (target != null)
			endEdit(true);
		target = content;
		bounds.set(area);
		text = content != null ? content.getText() : null;
	}

	/** the component the keys of the edit come from */
	public void setComponent(EditorComponent component)
	{
		this.component = component;
	}

	public boolean isEditing()
	{
		return target != null;
	}

	/** true while the component edits a text */
	public boolean isEditing(EditorComponent component)
	{
		return target != null && (this.component == null || this.component == component);
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public Rect getBounds()
	{
		return bounds;
	}

	/**
	 * Ends the edit; accept stores the edited text in the object.
	 */
	public void endEdit(boolean accept)
	{
		TextObject edited = target;
		target = null;
		component = null;
		if (edited != null && accept && text != null)
			edited.setText(text);
		if (view != null)
			view.repaint();
	}
}
