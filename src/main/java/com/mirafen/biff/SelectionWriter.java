package com.mirafen.biff;

import com.mirafen.CellException;

/**
 * Applies an edit of a grid to every sheet selected in its window: clearing, copying and
 * filling ranges, column widths and row heights, labels. The sheets are visited with begin (or
 * reset) and next, which set {@link #sheet} and {@link #selection} to the sheet visited and its
 * cell selection.
 * <p>
 * A write can also be left pending: setTarget marks a source range and setAction tells what to
 * do with it; commit carries it out over the current selection, cancel drops it.
 */
public class SelectionWriter
{
	/** pending action: copy the formats of the target range */
	public static final int COPY_FORMATS = 4;

	private final EditHost host;

	/** the workbook of the grid */
	public Workbook book;
	/** the sheet visited, or null before the first next */
	public Sheet2 sheet;
	/** the cell selection of the sheet visited */
	public SelectionList selection;

	private int[] sheets = new int[0];
	private int position = -1;

	/** flags added to every clear */
	private short mode;

	private Range target;
	private short targetFlags;
	private int action;

	public SelectionWriter(EditHost host)
	{
		this.host = host;
	}

	// ------------------------------------------------------------------ visiting the sheets

	/**
	 * Starts a pass over the selected sheets, the active sheet first.
	 */
	public void begin()
	{
		book = host.workbook();
		SelectionModel model = host.selection();
		int count = book.sheetCount();
		int active = model.getActiveIndex();
		int n = 0;
		int[] list = new int[count];
		if (active >= 0 && active < count)
			list[n++] = active;
		for (int i = 0; i < count; i++)
			if (i != active && model.isSelected(i))
				list[n++] = i;
		sheets = new int[n];
		System.arraycopy(list, 0, sheets, 0, n);
		position = -1;
		sheet = null;
		selection = null;
	}

	public void reset()
	{
		begin();
	}

	public boolean hasNext()
	{
		return position + 1 < sheets.length;
	}

	/**
	 * Moves to the next selected sheet; false when all were visited.
	 */
	public boolean next()
	{
		if (!hasNext())
		{
			sheet = null;
			selection = null;
			return false;
		}
		position++;
		sheet = book.getSheetForce(sheets[position]);
		selection = sheet.viewOrDefault(host.selection()).selection();
		return true;
	}

	private Sheet2 activeSheet()
	{
		return host.workbook().getSheetForce(host.selection().getActiveIndex());
	}

	// ------------------------------------------------------------------ checks

	/**
	 * Throws unless every selected, protected sheet allows the action the flags name.
	 */
	public void check(short flags) throws CellException
	{
		begin();
		while (next())
		{
			if (sheet.isProtected())
				sheet.requireFlag(flags);
		}
	}

	/**
	 * Throws when the range holds a locked cell on a protected, selected sheet.
	 */
	public void checkEditable(Range range, short flags) throws CellException
	{
		check(flags);
		begin();
		while (next())
		{
			// the lock check of the sheet (bit 1): a cell, row or column style that is locked
			// refuses the edit while the sheet is protected
			sheet.setFormat(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), (short) 1);
		}
	}

	/**
	 * Checks the range as checkEditable does, before an edit of it.
	 */
	public void mark(Range range, short flags) throws CellException
	{
		checkEditable(range, flags);
	}

	// ------------------------------------------------------------------ writes

	/**
	 * Flags every clear adds (0x4000: keep the formats others use).
	 */
	public void setMode(short mode)
	{
		this.mode = mode;
	}

	/**
	 * Clears the range on every selected sheet; what says which parts (content, formats, ...).
	 */
	public void clear(RangeBase range, boolean clearRows, short flags, short what, boolean adjust)
			throws CellException
	{
		clearRange(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), clearRows, flags,
				what, adjust);
	}

	public void clearRange(int top, int left, int bottom, int right, boolean clearRows, short flags,
			short what, boolean adjust) throws CellException
	{
		begin();
		while (next())
			sheet.applyBlock(top, left, bottom, right, clearRows, (short) (flags | mode), what, adjust);
	}

	/**
	 * The range cut into its merged areas and its single cells outside them, or null when no
	 * merged area lies in it.
	 */
	public RangeBase[] splitMerged(RangeBase range, Sheet2 sheet)
	{
		if (!sheet.hasItemsIn(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight()))
			return null;
		java.util.ArrayList<RangeBase> parts = new java.util.ArrayList<RangeBase>();
		for (int r = range.getTop2(); r <= range.getBottom(); r++)
		{
			for (int c = range.getLeft(); c <= range.getRight(); c++)
			{
				Range merged = sheet.getRectAt(r, c);
				if (merged == null)
					parts.add(new Range(r, c, r, c));
				else if (merged.getTop2() == r && merged.getLeft() == c)
					parts.add(new Range(merged));
				else if (!range.containsCell(merged.getTop2(), merged.getLeft())
						&& (r == range.getTop2() || c == range.getLeft()) && !contains(parts, merged))
					parts.add(new Range(merged));
			}
		}
		return parts.toArray(new RangeBase[parts.size()]);
	}

	private static boolean contains(java.util.ArrayList<RangeBase> parts, Range range)
	{
		for (int i = 0; i < parts.size(); i++)
			if (parts.get(i).equalsRange(range))
				return true;
		return false;
	}

	/**
	 * Copies the source range of the active sheet to the destination range of every selected
	 * sheet; xy tells what is copied (4 the formats).
	 */
	public void copy(Range destination, Range source, short options, boolean arrayUse, short xy)
			throws CellException
	{
		Sheet2 from = activeSheet();
		begin();
		while (next())
			sheet.applyRange(destination, sheet, source, from, options, arrayUse, xy, false);
		clearPending();
	}

	/**
	 * Fills the destination from the source range on every selected sheet (the fill handle).
	 */
	/**
	 * Fills destination from source (the fill handle), on every selected sheet: the source is
	 * repeated over the destination (formulas move with it, formats too), then each line along
	 * the fill whose source cells are plain numbers (two or more) continues their linear trend,
	 * and a text ending in a number continues counting.
	 */
	public void fill(Range destination, Range source, Sheet2 from, short options, boolean arrayUse,
			short xy) throws CellException
	{
		begin();
		while (next())
		{
			sheet.applyRange(destination, sheet, source, from, options, arrayUse, xy, false);
			fillSeries(sheet, destination, source);
		}
	}

	/**
	 * Continues the series of each line of source into destination, which lies before or after
	 * it in one direction.
	 */
	private static void fillSeries(Sheet2 sheet, Range destination, Range source) throws CellException
	{
		boolean vertical = destination.getLeft() == source.getLeft() && destination.getRight() == source.getRight();
		int lines = vertical ? source.getRight() - source.getLeft() + 1 : source.getBottom() - source.getTop2() + 1;
		int length = vertical ? source.getBottom() - source.getTop2() + 1 : source.getRight() - source.getLeft() + 1;
		// positions along the fill count from the first source cell; before it they are negative
		int from = vertical ? destination.getTop2() : destination.getLeft();
		int to = vertical ? destination.getBottom() : destination.getRight();
		int origin = vertical ? source.getTop2() : source.getLeft();
		for (int line = 0; line < lines; line++)
		{
			double[] values = new double[length];
			String prefix = null;
			boolean numbers = true;
			for (int k = 0; k < length; k++)
			{
				Cell cell = vertical ? sheet.getCell(origin + k, source.getLeft() + line)
						: sheet.getCell(source.getTop2() + line, origin + k);
				if (cell == null || cell.hasFormula())
				{
					numbers = false;
					prefix = null;
					break;
				}
				if (cell.isNumber())
				{
					values[k] = cell.number;
					prefix = null;
				}
				else if (cell.isText() && length == 1)
				{
					numbers = false;
					String text = cell.text.toString();
					prefix = counterPrefix(text);
					if (prefix != null)
						values[0] = Double.parseDouble(text.substring(prefix.length()));
				}
				else
				{
					numbers = false;
					break;
				}
			}
			if (!(numbers && length > 1) && prefix == null)
				continue;
			// least squares line through the source values (exact for two of them)
			double slope = 1;
			double intercept = values[0];
			if (prefix == null)
			{
				double meanK = (length - 1) / 2.0;
				double meanV = 0;
				for (int k = 0; k < length; k++)
					meanV += values[k] / length;
				double num = 0;
				double den = 0;
				for (int k = 0; k < length; k++)
				{
					num += (k - meanK) * (values[k] - meanV);
					den += (k - meanK) * (k - meanK);
				}
				slope = num / den;
				intercept = meanV - slope * meanK;
			}
			for (int pos = from; pos <= to; pos++)
			{
				int k = pos - origin;
				double value = intercept + slope * k;
				int row = vertical ? pos : source.getTop2() + line;
				int col = vertical ? source.getLeft() + line : pos;
				if (prefix == null)
					sheet.setNumber(row, col, value);
				else if (value >= 0)
					sheet.setCellText(row, col, prefix + (long) value);
			}
		}
	}

	/** the part of a text before the number it ends in, null when it ends in no digit */
	private static String counterPrefix(String text)
	{
		if (text == null)
			return null;
		int end = text.length();
		int start = end;
		while (start > 0 && Character.isDigit(text.charAt(start - 1)))
			start--;
		return start < end && end - start < 16 ? text.substring(0, start) : null;
	}

	/**
	 * Copies the formats of a block next to a filled range along the fill: the block of count
	 * lines at srcRow/srcCol goes to the block of rows x cols at row/col (a count of 0 rows or
	 * columns means one line).
	 */
	public void copyExtents(int row, int col, int rows, int cols, int srcRow, int srcCol, int count)
			throws CellException
	{
		int dstRows = Math.max(rows, 1);
		int dstCols = Math.max(cols, 1);
		Range destination = new Range(row, col, row + dstRows - 1, col + dstCols - 1);
		Range source = new Range(srcRow, srcCol, srcRow + (rows == 0 ? 0 : Math.max(count, 1) - 1),
				srcCol + (cols == 0 ? 0 : Math.max(count, 1) - 1));
		begin();
		while (next())
			sheet.applyRange(destination, sheet, source, sheet, (short) 0, false, (short) COPY_FORMATS, false);
	}

	/**
	 * Writes the text into every cell of the range on every selected sheet.
	 */
	/**
	 * Array entry: the formula text becomes one array formula over top..bottom, left..right of
	 * every selected sheet (Sheet2.applyCellText; text that is no formula is not written).
	 */
	public void setText(SheetView view, int top, int left, int bottom, int right, String text)
			throws CellException
	{
		begin();
		while (next())
			sheet.applyCellText(host.sheetView(), top, left, bottom, right, new com.mirafen.collation.StringSink(text));
	}

	public void setColumnWidth(int first, int last, int width, boolean updateLayout) throws CellException
	{
		begin();
		while (next())
			sheet.setColumnSize(first, last, width, updateLayout);
	}

	/**
	 * Sets the default column width of every selected sheet; a sheet that refuses it (protected)
	 * is reported by the window.
	 */
	public void setDefaultWidth(int width)
	{
		begin();
		while (next())
		{
			try
			{
				sheet.setColumnDefault(width);
			}
			catch (CellException e)
			{
				host.sheetView().reportError(e);
			}
		}
	}

	public void setRowHeight(int first, int last, int height, boolean custom, boolean updateLayout)
			throws CellException
	{
		begin();
		while (next())
			sheet.setRowSize(first, last, height, custom, updateLayout);
	}

	/**
	 * Sets the default row height of every selected sheet; a sheet that refuses it (protected)
	 * is reported by the window.
	 */
	public void setDefaultRowHeight(int height)
	{
		begin();
		while (next())
		{
			try
			{
				// false: the height given becomes the default (true takes the standard height)
				sheet.setRowDefault(height, false);
			}
			catch (CellException e)
			{
				host.sheetView().reportError(e);
			}
		}
	}

	/**
	 * Sets the label of a column header on every selected sheet; null removes it.
	 */
	public void setTextAt(int col, String text) throws CellException
	{
		begin();
		while (next())
			sheet.setColumnLabel(col, text);
	}

	/**
	 * Sets the label of a row header on every selected sheet; null removes it.
	 */
	public void setLabelAt(int row, String text) throws CellException
	{
		begin();
		while (next())
			sheet.setRowLabel(row, text);
	}

	/**
	 * Sets the label of the corner header (the sheet title) on every selected sheet.
	 */
	public void applyNamedStyle(String text) throws CellException
	{
		begin();
		while (next())
			sheet.setTitle(text);
	}

	// ------------------------------------------------------------------ pending write

	/**
	 * Marks the source range of a pending write.
	 */
	public void setTarget(int top, int left, int bottom, int right, short flags)
	{
		target = new Range(top, left, bottom, right);
		targetFlags = flags;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	/** a source range is marked */
	public boolean isActive()
	{
		return target != null;
	}

	/** a source range is marked and an action waits for it */
	public boolean isPending()
	{
		return target != null && action != 0;
	}

	/**
	 * Carries the pending write out over the first range of the selection (with apply), then
	 * drops it.
	 */
	public void commit(boolean apply) throws CellException
	{
		if (apply && isPending())
		{
			checkEditable(target, targetFlags);
			RangeBase range = activeSheet().viewOrDefault(host.selection()).selection().range(0);
			if (range != null && action == COPY_FORMATS)
			{
				checkEditable(new Range(range), targetFlags);
				copy(new Range(range), target, (short) 0, false, (short) COPY_FORMATS);
			}
		}
		clearPending();
	}

	public void cancel()
	{
		clearPending();
	}

	private void clearPending()
	{
		target = null;
		action = 0;
		targetFlags = 0;
	}
}
