package com.mirafen.biff;

import com.mirafen.collation.CopyInfo;

/**
 * The sheet selection of one window onto a workbook: which sheets are selected (grouped) and
 * which one is active. The workbook keeps one selection model per window (its first one is the
 * workbook's default selection) and every sheet keeps one view per selection model, found by the
 * model's view key.
 */
public class SelectionModel implements RecordMarker
{
	/** flag of createBaseFlags: the views draw cell outlines */
	public static final int CELL_OUTLINES = 0x01;

	private final Workbook workbook;
	private SheetListener listener;
	/** slot of the model in the workbook's list, the key of its views */
	private int index = -1;
	private boolean[] selected = new boolean[0];
	private int active;
	private boolean cellOutlines;
	private boolean detached;
	/**
	 * A formula the window holds that is not in the book's cells yet (an entry being edited);
	 * while one is set, a write keeps a link entry for every sheet of the book
	 * (FormulaCodec.recalculate). Null when there is none.
	 */
	public Object pending;

	public SelectionModel(Workbook workbook, SheetListener listener)
	{
		this.workbook = workbook;
		this.listener = listener;
		reset();
	}

	/**
	 * The selection model a marker handed out by the workbook stands for.
	 */
	public static SelectionModel from(RecordMarker marker)
	{
		return (SelectionModel) marker;
	}

	public Workbook getWorkbook()
	{
		return workbook;
	}

	public SheetListener getListener()
	{
		return listener;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * The key the sheets keep this model's views under.
	 */
	public int getViewKey()
	{
		return index;
	}

	/** true while a window still uses the model */
	public boolean isInUse()
	{
		return !detached && listener != null && !(listener instanceof SheetListener.NullSheetListener)
				|| workbook != null && this == workbook.getSelection();
	}

	/**
	 * The window no longer uses the model: it stops notifying.
	 */
	public void detach()
	{
		detached = true;
		listener = new SheetListener.NullSheetListener();
	}

	// ------------------------------------------------------------------ selected sheets

	private void ensure(int count)
	{
		if (selected.length < count)
		{
			boolean[] grown = new boolean[Math.max(count, selected.length * 2)];
			System.arraycopy(selected, 0, grown, 0, selected.length);
			selected = grown;
		}
	}

	private int sheetCount()
	{
		return workbook != null ? workbook.sheetCount() : selected.length;
	}

	public boolean isSelected(int sheet)
	{
		return sheet >= 0 && sheet < selected.length && selected[sheet];
	}

	public void setSelected(int sheet, boolean select)
	{
		setSelected(sheet, select, true);
	}

	/**
	 * Selects or deselects a sheet; the active sheet stays selected. With notify the window
	 * repaints.
	 */
	public void setSelected(int sheet, boolean select, boolean notify)
	{
		if (sheet < 0)
			return;
		ensure(sheet + 1);
		if (!select && sheet == active)
			return;
		if (selected[sheet] != select)
		{
			selected[sheet] = select;
			if (notify)
				notifyChanged();
		}
	}

	public int getSelectedCount()
	{
		int n = 0;
		int count = Math.min(selected.length, sheetCount());
		for (int i = 0; i < count; i++)
			if (selected[i])
				n++;
		return n;
	}

	public int getSheetSelectionCount()
	{
		return getSelectedCount();
	}

	/**
	 * The selected state of every sheet.
	 */
	public boolean[] flags()
	{
		boolean[] copy = new boolean[sheetCount()];
		System.arraycopy(selected, 0, copy, 0, Math.min(copy.length, selected.length));
		return copy;
	}

	public void setFlags(boolean[] flags)
	{
		selected = new boolean[Math.max(flags.length, sheetCount())];
		System.arraycopy(flags, 0, selected, 0, flags.length);
		if (active >= 0 && active < selected.length)
			selected[active] = true;
		notifyChanged();
	}

	// ------------------------------------------------------------------ active sheet

	public int getActiveIndex()
	{
		return active;
	}

	public Sheet2 getActiveSheet()
	{
		return workbook != null ? workbook.getSheetAt(active) : null;
	}

	/**
	 * Makes the sheet active; it becomes selected.
	 */
	public void setActiveIndex(int sheet)
	{
		if (sheet < 0)
			return;
		ensure(sheet + 1);
		selected[sheet] = true;
		if (active != sheet)
		{
			active = sheet;
			activeSheetChanged();
		}
	}

	/**
	 * The window is told that another sheet became active.
	 */
	public void activeSheetChanged()
	{
		if (listener != null)
			listener.onRefresh2();
	}

	/**
	 * The view of the active sheet was deactivated: the group of selected sheets is dropped and
	 * only the active sheet stays selected.
	 */
	public void deactivate()
	{
		for (int i = 0; i < selected.length; i++)
			selected[i] = i == active;
		notifyChanged();
	}

	/**
	 * Makes the next selected sheet after the active one active, going round. False when fewer
	 * than two sheets are selected.
	 */
	public boolean cycle()
	{
		if (getSelectedCount() < 2)
			return false;
		int count = sheetCount();
		for (int i = 1; i < count; i++)
		{
			int next = (active + i) % count;
			if (isSelected(next))
			{
				active = next;
				activeSheetChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * The view of the given sheet for this model.
	 */
	public SheetView selectionFor(int sheet)
	{
		return workbook.getSheetForce(sheet).viewOrDefault(this);
	}

	// ------------------------------------------------------------------ views

	/**
	 * The flags a new view of this model starts with.
	 */
	public int createBaseFlags()
	{
		return cellOutlines ? CELL_OUTLINES : 0;
	}

	public boolean showCellOutlines()
	{
		return cellOutlines;
	}

	// ------------------------------------------------------------------ state

	/**
	 * Back to the first sheet active and selected alone.
	 */
	public void reset()
	{
		selected = new boolean[Math.max(1, sheetCount())];
		active = 0;
		selected[0] = true;
	}

	public void clear()
	{
		reset();
		notifyChanged();
	}

	/**
	 * Brings the selection in line with the sheets of the workbook: an active sheet past the end
	 * moves to the last sheet.
	 */
	public void refresh()
	{
		int count = sheetCount();
		ensure(Math.max(1, count));
		if (active >= count)
			active = Math.max(0, count - 1);
		selected[active] = true;
		for (int i = count; i < selected.length; i++)
			selected[i] = false;
	}

	public void copyFrom(SelectionModel source)
	{
		selected = source.selected.clone();
		active = source.active;
		cellOutlines = source.cellOutlines;
		notifyChanged();
	}

	/**
	 * Takes the selection over from a model, of this or another workbook.
	 */
	public void copy(SelectionModel source, CopyContext context)
	{
		copyFrom(source);
		refresh();
	}

	/**
	 * The copy of this model made under info, or the model itself when none was made.
	 */
	public SelectionModel getCopy(CopyInfo info)
	{
		Object copy = info != null ? info.getCopy(this) : null;
		return copy instanceof SelectionModel ? (SelectionModel) copy : this;
	}

	private void notifyChanged()
	{
		if (listener != null)
			listener.onRefresh2();
	}
}
