package com.mirafen.ui;

import com.mirafen.cursors.RichTextPane;
import com.mirafen.grid.CellSizeListener;
import com.mirafen.grid.PrintSource;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.TextFormat;

import java.awt.Font;

/**
 * The editor of the text of a text box or note while it is edited in place: a rich text pane laid
 * over the sheet, which takes the text with its font runs from the object and gives them back.
 */
public class TextEditor
{
	/** the rich text pane the text is edited in; it is the editor's owner component */
	static final class Pane extends RichTextPane implements EditorOwner
	{
		Pane(PrintSource source, CellSizeListener sizeListener, int background)
		{
			super(source, sizeListener, background);
		}
	}

	private final Pane pane;

	/** the pane's listener made for each listener of the editor */
	private final java.util.Map<TextChangeListener, com.mirafen.editor.TextChangeListener> adapters =
		new java.util.HashMap<TextChangeListener, com.mirafen.editor.TextChangeListener>();

	/**
	 * An editor on the component source; sizeListener is told the size the text needs, and
	 * background is the palette index of the editor's background.
	 */
	public TextEditor(PrintSource source, CellSizeListener sizeListener, int background)
	{
		pane = new Pane(source, sizeListener, background);
	}

	/** the component to add to the sheet window */
	public RichTextPane getComponent()
	{
		return pane;
	}

	/** the component that belongs to this editor */
	public EditorOwner getOwner()
	{
		return pane;
	}

	/** Empties the editor. */
	public void reset()
	{
		pane.setText("");
		pane.setCaretPosition(0);
	}

	/** An inactive editor shows the text without taking edits. */
	public void setActive(boolean active)
	{
		pane.setEditEnabled(active);
	}

	public void setFont(Font font)
	{
		if (font != null)
			pane.setFont(font);
	}

	/** Shows the text of a text object with its font runs. */
	public void loadText(TextFormat text)
	{
		CellFormat format = text.getFormat();
		if (format != null)
			pane.setFormattedText(text.getText() != null ? text.getText() : "", format);
		else
			pane.setText(text.getText() != null ? text.getText() : "");
		pane.setEditEnabled(true);
	}

	/** Gives the edited text with its font runs back to the text object. */
	public void storeText(TextFormat text)
	{
		String plain = pane.getPlainText();
		text.setText(plain != null ? plain : "");
		text.getRuns().copyFrom(pane.getFormatRuns());
	}

	public int getSelectionEnd()
	{
		return pane.getSelectionEnd();
	}

	public void setCaretPosition(int position)
	{
		pane.setCaretPosition(position);
	}

	public void requestFocus()
	{
		pane.requestFocus();
	}

	/** the bounds of the editor in the window */
	public void getBounds(ClipRect bounds)
	{
		pane.getBounds(bounds);
	}

	/** Places the editor at x, y with the size cx, cy, clipped to the given box. */
	public void setBoundsWithClip(int x, int y, int cx, int cy, int clipX, int clipY, int clipWidth, int clipHeight)
	{
		pane.setBoundsWithClip(x, y, cx, cy, clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Tells the listener about each change of the text (the pane reports it to the listener it
	 * takes, which brackets it with beginChange and endChange).
	 */
	public void addListener(final TextChangeListener listener)
	{
		com.mirafen.editor.TextChangeListener adapter = new com.mirafen.editor.TextChangeListener()
		{
			public void textChanged(com.mirafen.editor.TextHost source, int change, int offset, int length)
			{
				listener.beginChange();
				try
				{
					listener.textChanged(source instanceof TextHost ? (TextHost) source : null, change, offset, length);
				}
				finally
				{
					listener.endChange();
				}
			}
		};
		adapters.put(listener, adapter);
		pane.addEditListener(adapter);
	}

	public void removeListener(TextChangeListener listener)
	{
		com.mirafen.editor.TextChangeListener adapter = adapters.remove(listener);
		if (adapter != null)
			pane.removeEditListener(adapter);
	}
}
