package com.mirafen.cursors;

import com.mirafen.ui.TextChangeListener;
import com.mirafen.ui.TextHost;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The edit field of the formula bar: the text of the active cell is shown and edited in it. It
 * shows one line or several (setSingleLine) and may be read only (setWritable); its text
 * listeners are told about every change.
 */
public class EditField extends JTextArea implements TextHost, DocumentListener, CaretListener
{
	private final ArrayList<TextChangeListener> listeners = new ArrayList<TextChangeListener>();

	private Object owner;

	private boolean singleLine = true;

	public EditField()
	{
		super(1, 20);
		setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
		getDocument().addDocumentListener(this);
		addCaretListener(this);
	}

	/** the panel the field lies in */
	public void setOwner(Object owner)
	{
		this.owner = owner;
	}

	public Object getOwner()
	{
		return owner;
	}

	public void setSingleLine(boolean singleLine)
	{
		this.singleLine = singleLine;
		setLineWrap(!singleLine);
		setRows(singleLine ? 1 : Math.max(2, getRows()));
	}

	public boolean isSingleLine()
	{
		return singleLine;
	}

	public void setWritable(boolean writable)
	{
		setEditable(writable);
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		int line = getFontMetrics(getFont()).getHeight();
		return new Dimension(d.width, Math.max(d.height, line * getRowCount() + 2));
	}

	/** the number of lines the field shows */
	public int getRowCount()
	{
		return Math.max(1, getRows());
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

	/** tells the text listeners about a change */
	protected void fire(int change, int offset, int length)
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

	public void caretUpdate(CaretEvent e)
	{
		if (hasFocus())
			fire(4, e.getDot(), e.getMark() != e.getDot() ? e.getMark() - e.getDot() : 0);
	}
}
