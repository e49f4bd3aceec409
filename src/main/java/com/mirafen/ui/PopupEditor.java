package com.mirafen.ui;

import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ClipRect;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The in-cell editor: a text area laid over the cell being edited. It grows with its text (it asks
 * its PopupListener for larger bounds) and tells its text listeners about every change. Alt+Enter
 * inserts a line break; Enter, Tab and Escape go to the sheet's controller.
 */
public class PopupEditor extends JTextArea implements TextHost, DocumentListener, CaretListener
{
	private final ArrayList<TextChangeListener> listeners = new ArrayList<TextChangeListener>();

	private PopupListener listener;

	private boolean dirty;

	private int clipLeft;
	private int clipTop;
	private int clipRight = Integer.MAX_VALUE;
	private int clipBottom = Integer.MAX_VALUE;

	private final ClipRect wanted = new ClipRect();

	/** the kind of value the edited cell shows (1 general, others the number format's kind) */
	private final int valueType;

	public PopupEditor(int valueType)
	{
		this.valueType = valueType;
		setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
		setLineWrap(false);
		getDocument().addDocumentListener(this);
		addCaretListener(this);
	}

	/** the AWT component to place on the sheet component */
	public Component component()
	{
		return this;
	}

	public int getValueType()
	{
		return valueType;
	}

	public void setFont(CellFormat format)
	{
		if (format == null)
			return;
		int style = (format.bold ? Font.BOLD : 0) | (format.italic ? Font.ITALIC : 0);
		String name = format.name == null || format.name.length() == 0 ? Font.SANS_SERIF : format.name;
		// font heights are in twips: 20 a point
		setFont(new Font(name, style, Math.max(1, format.fontSize / 20)));
	}

	public void setListener(PopupListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The bounds of the cells the editor covers; the editor takes them (bounds are edges).
	 */
	public void setEditBounds(int left, int top, int right, int bottom)
	{
		setBounds(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
	}

	/**
	 * The area the editor may show itself in (the active pane), edges.
	 */
	public void setClip(int left, int top, int right, int bottom)
	{
		clipLeft = left;
		clipTop = top;
		clipRight = right;
		clipBottom = bottom;
	}

	/** true when the text changed since the editor was last laid out */
	public boolean isDirty()
	{
		return dirty;
	}

	public boolean isFocus()
	{
		return hasFocus();
	}

	public void destroy()
	{
		listeners.clear();
		listener = null;
	}

	public void addListener(TextChangeListener l)
	{
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeListener(TextChangeListener l)
	{
		listeners.remove(l);
	}

	private void fire(int change, int offset, int length)
	{
		dirty = true;
		for (TextChangeListener l : new ArrayList<TextChangeListener>(listeners))
		{
			l.beginChange();
			try
			{
				l.textChanged(this, change, offset, length);
			}
			finally
			{
				l.endChange();
			}
		}
		growToText();
	}

	/**
	 * Asks the listener for bounds the text fits in, within the clip.
	 */
	private void growToText()
	{
		if (listener == null)
			return;
		Dimension pref = getPreferredSize();
		wanted.set(getX(), getY(), Math.max(getWidth(), pref.width), Math.max(getHeight(), pref.height));
		if (listener.adjustEditorBounds(wanted))
		{
			int right = Math.min(wanted.left + wanted.width, clipRight);
			int bottom = Math.min(wanted.top + wanted.height, clipBottom);
			int left = Math.max(wanted.left, clipLeft);
			int top = Math.max(wanted.top, clipTop);
			setBounds(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
			listener.onEditorMoved(this, left, right, top);
		}
		dirty = false;
	}

	public void insertUpdate(DocumentEvent e)
	{
		fire(2, e.getOffset(), e.getLength());
	}

	public void removeUpdate(DocumentEvent e)
	{
		fire(3, e.getOffset(), e.getLength());
	}

	public void changedUpdate(DocumentEvent e)
	{
		fire(1, e.getOffset(), e.getLength());
	}

	public void caretUpdate(CaretEvent e)
	{
		if (hasFocus())
		{
			for (TextChangeListener l : new ArrayList<TextChangeListener>(listeners))
			{
				l.beginChange();
				try
				{
					l.textChanged(this, 4, e.getDot(), e.getMark() != e.getDot() ? e.getMark() - e.getDot() : 0);
				}
				finally
				{
					l.endChange();
				}
			}
		}
	}

	@Override
	protected void processFocusEvent(FocusEvent e)
	{
		super.processFocusEvent(e);
		if (e.getID() == FocusEvent.FOCUS_GAINED)
			repaint();
	}
}
