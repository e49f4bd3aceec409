package com.mirafen.ui;

import com.mirafen.cursors.EditField;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ClipRect;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.event.CaretEvent;

/**
 * The in-cell editor: a text area laid over the cell being edited. It grows with its text (it asks
 * its PopupListener for larger bounds) and tells its text listeners about every change. Alt+Enter
 * inserts a line break; Enter, Tab and Escape go to the sheet's controller.
 */
public class PopupEditor extends EditField
{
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
		// the editor is as large as its text, not a fixed number of rows and columns
		setRows(0);
		setColumns(0);
		setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
		setLineWrap(false);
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

	@Override
	public void destroy()
	{
		super.destroy();
		listener = null;
	}

	@Override
	protected void fire(int change, int offset, int length)
	{
		dirty = true;
		super.fire(change, offset, length);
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

	@Override
	public void caretUpdate(CaretEvent e)
	{
		// a move of the caret is no change of the text: the editor keeps its bounds
		if (hasFocus())
			super.fire(4, e.getDot(), e.getMark() != e.getDot() ? e.getMark() - e.getDot() : 0);
	}

	@Override
	protected void processFocusEvent(FocusEvent e)
	{
		super.processFocusEvent(e);
		if (e.getID() == FocusEvent.FOCUS_GAINED)
			repaint();
	}
}
