package com.mirafen.cursors;

import com.mirafen.ui.TextChangeListener;
import com.mirafen.ui.TextHost;

import java.util.ArrayList;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One of the two cursor editors of a sheet window (the row and the column position of the active
 * cell shown as editable text): a one-line field whose changes reach its text listeners.
 */
public class CursorEditor extends JTextField implements TextHost, DocumentListener
{
	private final ArrayList<TextChangeListener> listeners = new ArrayList<TextChangeListener>();

	public CursorEditor(int columns)
	{
		super(columns);
		getDocument().addDocumentListener(this);
	}

	public boolean isFocus()
	{
		return hasFocus();
	}

	public void destroy()
	{
		listeners.clear();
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
}
