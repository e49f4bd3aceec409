package com.mirafen.filter;

import com.mirafen.CellException;
import com.mirafen.biff.BiffWriter;
import com.mirafen.biff.Range;
import com.mirafen.biff.RecordReader;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyRef;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The auto filter of a sheet (Sheet2.getAutoFilter): a block of rows whose first row holds the
 * headings, with one AutoFilter per column. The columns' filters decide together which data rows
 * are shown: a row is shown when every column accepts its value (hideRows).
 */
public class AutoFilterRange extends AbstractArray implements CopyRef
{
	private final Sheet2 sheet;

	private final ArrayList<AutoFilter> filters = new ArrayList<AutoFilter>();

	/** the heading row and the data rows of the filter, all its columns */
	private final Range range = new Range();

	private boolean filterMode;

	private int buttonCount;

	private String databaseRange;

	private final HashMap<Integer, CriteriaWriter> criteria = new HashMap<Integer, CriteriaWriter>();

	public AutoFilterRange(Sheet2 sheet)
	{
		this.sheet = sheet;
	}

	protected AutoFilterRange(AutoFilterRange source, CopyInfo info)
	{
		super(source, info);
		this.sheet = source.sheet;
	}

	@Override
	protected void copyState(CopyableValue value, CopyInfo info)
	{
		super.copyState(value, info);
		AutoFilterRange source = (AutoFilterRange) value;
		range.set(source.range.getFirstRow(), source.range.getFirstColumn(), source.range.getLastRow(),
			source.range.getLastColumn());
		filterMode = source.filterMode;
		buttonCount = source.buttonCount;
		databaseRange = source.databaseRange;
	}

	public Sheet2 getSheet()
	{
		return sheet;
	}

	/** the number of filtered columns, 0 when the sheet has no auto filter */
	public int getCount()
	{
		return filters.size();
	}

	public AutoFilter getFilter(int index)
	{
		return filters.get(index);
	}

	public int indexOf(AutoFilter filter)
	{
		return filters.indexOf(filter);
	}

	// ------------------------------------------------------------------ the range

	/**
	 * Puts an auto filter on rows row1..row2, columns col1..col2 (row1 the headings): each column
	 * gets its filter and its drop-down button. A former filter is removed first.
	 */
	public void setRange(int row1, int col1, int row2, int col2) throws CellException
	{
		removeFilter();
		range.set(row1, col1, row2, col2);
		for (int col = col1; col <= col2; col++)
		{
			AutoFilter filter = new AutoFilter(this);
			filter.getSelector().setColumn(col);
			filters.add(filter);
			filter.createAnchor(row1, col);
		}
		buttonCount = filters.size();
		notifyChanged();
	}

	/** removes the filter: every row is shown and the buttons go */
	public void removeFilter() throws CellException
	{
		if (!filters.isEmpty())
		{
			showRows(range.getFirstRow() + 1, range.getLastRow());
			for (AutoFilter filter : filters)
			{
				filter.detach(true);
			}
			filters.clear();
			criteria.clear();
		}
		filterMode = false;
	}

	/** a copy of the range of the filter (headings and data, all columns) */
	public Range getRange()
	{
		return new Range(range);
	}

	public Range getDataRange()
	{
		Range data = new Range(range);
		adjust(data);
		return data;
	}

	/**
	 * Extends the bottom of r to the last row of the data: the rows below that hold a value in one
	 * of the filter's columns belong to it.
	 */
	public void adjust(Range r)
	{
		int bottom = Math.max(r.getLastRow(), range.getLastRow());
		while (rowHasData(bottom + 1))
		{
			bottom++;
		}
		r.setBottom(bottom);
		if (bottom > range.getLastRow())
		{
			range.setBottom(bottom);
		}
	}

	private boolean rowHasData(int row)
	{
		for (int col = range.getFirstColumn(); col <= range.getLastColumn(); col++)
		{
			com.mirafen.biff.Cell cell = sheet.getCell(row, col);
			if (cell != null && !cell.isEmpty())
			{
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ filtering

	/**
	 * The data rows the filters of the other columns (all but the one at columnOffset from the
	 * first column) leave shown.
	 */
	public RowCursor getCursor(int columnOffset)
	{
		Range data = getDataRange();
		boolean all = true;
		for (int i = 0; i < filters.size(); i++)
		{
			if (i != columnOffset && isFiltering(filters.get(i)))
			{
				all = false;
			}
		}
		ArrayList<Integer> rows = new ArrayList<Integer>();
		for (int row = data.getFirstRow() + 1; row <= data.getLastRow(); row++)
		{
			if (all || accepts(row, columnOffset))
			{
				rows.add(row);
			}
		}
		int[] result = new int[rows.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = rows.get(i);
		}
		return new RowCursor(result, all);
	}

	/**
	 * Shows the data rows of bounds that every column accepts and hides the others.
	 */
	public void hideRows(Range bounds) throws CellException
	{
		boolean any = false;
		for (int row = bounds.getFirstRow() + 1; row <= bounds.getLastRow(); row++)
		{
			boolean show = accepts(row, -1);
			if (sheet.isRowHidden(row) == show)
			{
				sheet.setRowFlags(row, row, !show);
			}
			any |= !show;
		}
		filterMode = any;
	}

	private void showRows(int first, int last) throws CellException
	{
		for (int row = first; row <= last; row++)
		{
			if (sheet.isRowHidden(row))
			{
				sheet.setRowFlags(row, row, false);
			}
		}
	}

	/** true when every column but the one at skip accepts the value of row */
	private boolean accepts(int row, int skip)
	{
		for (int i = 0; i < filters.size(); i++)
		{
			if (i != skip && !accepts(filters.get(i), row))
			{
				return false;
			}
		}
		return true;
	}

	private boolean isFiltering(AutoFilter filter)
	{
		return filter.getFilterType() == 2 || !filter.hasNoCriteria();
	}

	/**
	 * Whether a column's filter shows row: a value list shows the rows whose value is in it, the
	 * criteria show the rows that meet the first and (or) the second one.
	 */
	private boolean accepts(AutoFilter filter, int row)
	{
		int column = filter.getSelector().getColumn();
		com.mirafen.biff.Cell cell = sheet.getCell(row, column);
		String text = cell == null || cell.isEmpty() ? "" : textOf(row, column);
		if (filter.getFilterType() == 2)
		{
			String[] shown = filter.getSelectedItems();
			if (shown == null)
			{
				return true;
			}
			for (String item : shown)
			{
				String value = item.equalsIgnoreCase("(Blanks)") ? "" : item;
				if (value.equalsIgnoreCase(text))
				{
					return true;
				}
			}
			return false;
		}
		if (filter.hasNoCriteria())
		{
			return true;
		}
		AutoFilter.FilterCriterion first = filter.getFirstCriterion();
		AutoFilter.FilterCriterion second = filter.getSecondCriterion();
		boolean one = meets(first, cell, text);
		if (second.code == 0)
		{
			return one;
		}
		boolean two = meets(second, cell, text);
		return filter.isBlankFilter() ? one && two : one || two;
	}

	/** whether a cell meets one criterion (operator type, value value) */
	private boolean meets(AutoFilter.FilterCriterion criterion, com.mirafen.biff.Cell cell, String text)
	{
		boolean empty = cell == null || cell.isEmpty() || text.length() == 0;
		switch (criterion.code)
		{
			case 0:
				return true;
			case 10:
			case 12:
			case 14:
				// a blank criterion: = blank, <> blank (non-blank)
				return criterion.type == 5 ? !empty : empty;
			default:
				break;
		}
		Cell value = criterion.value;
		int comparison;
		if (value.isNumber())
		{
			if (cell == null || !cell.isNumber())
			{
				// a text cell differs from every number
				return criterion.type == 5;
			}
			comparison = Double.compare(cell.getNumber(), value.getNumber());
		}
		else
		{
			StringSink sink = new StringSink();
			value.format(sink, sheet.getWorkbook().getCollation());
			String operand = sink.toString();
			if ((criterion.type == 2 || criterion.type == 5) && (operand.indexOf('*') >= 0 || operand.indexOf('?') >= 0))
			{
				boolean match = wildcard(operand).matcher(text).matches();
				return criterion.type == 2 ? match : !match;
			}
			comparison = text.compareToIgnoreCase(operand);
		}
		switch (criterion.type)
		{
			case 1:
				return comparison < 0;
			case 2:
				return comparison == 0;
			case 3:
				return comparison <= 0;
			case 4:
				return comparison > 0;
			case 5:
				return comparison != 0;
			case 6:
				return comparison >= 0;
			default:
				return true;
		}
	}

	/** the pattern of a criterion text: * any characters, ? one, ~ takes the next literally */
	private static Pattern wildcard(String operand)
	{
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < operand.length(); i++)
		{
			char c = operand.charAt(i);
			if (c == '~' && i + 1 < operand.length())
			{
				regex.append(Pattern.quote(String.valueOf(operand.charAt(++i))));
			}
			else if (c == '*')
			{
				regex.append(".*");
			}
			else if (c == '?')
			{
				regex.append('.');
			}
			else
			{
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/** the text a cell of the filter shows, "" for an empty one */
	private String textOf(int row, int col)
	{
		com.mirafen.collation.TextBuffer text = new com.mirafen.collation.TextBuffer();
		sheet.getCellDisplay(row, col, true, text);
		return text.toString();
	}

	/** the values the filter's rows depend on are calculated again */
	public void recalc()
	{
		sheet.getWorkbook().requestRecalc(true);
	}

	/** the views of the sheet show the rows the filter changed */
	public void notifyChanged()
	{
		sheet.getWorkbook().notifyUpdate();
	}

	// ------------------------------------------------------------------ criteria kept with the sheet

	/** a builder of the criteria the columns keep with the sheet */
	public FilterBuilder createBuilder(boolean hidden, boolean advanced)
	{
		return new FilterBuilder(this, hidden, advanced);
	}

	void setDatabaseRange(String rangeText, boolean hidden, boolean advanced)
	{
		databaseRange = rangeText;
	}

	void putCriteria(CriteriaWriter writer)
	{
		criteria.put(writer.column, writer);
	}

	// ------------------------------------------------------------------ file records

	/** the sheet's filter mode (FILTERMODE: some rows are hidden by the filter) */
	public void setFilterMode(boolean filterMode)
	{
		this.filterMode = filterMode;
	}

	/** the number of drop-down buttons (AUTOFILTERINFO) */
	public void setButtonCount(int count)
	{
		buttonCount = count;
	}

	/**
	 * Reads an AUTOFILTER record: the column of the filter, then its criteria.
	 */
	public void read(RecordReader input) throws Exception
	{
		int column = input.readShort();
		while (filters.size() <= column)
		{
			AutoFilter filter = new AutoFilter(this);
			filter.getSelector().setColumn(range.getFirstColumn() + filters.size());
			filters.add(filter);
		}
		filters.get(column).read(input);
	}

	/**
	 * The records are read: the range is the sheet's filter database name, each column gets its
	 * drop-down button.
	 */
	public void finishLoading() throws CellException
	{
		while (filters.size() < buttonCount)
		{
			AutoFilter filter = new AutoFilter(this);
			filter.getSelector().setColumn(range.getFirstColumn() + filters.size());
			filters.add(filter);
		}
		for (int i = 0; i < filters.size(); i++)
		{
			AutoFilter filter = filters.get(i);
			filter.getSelector().setColumn(range.getFirstColumn() + i);
			if (filter.getAnchor() == null)
			{
				filter.createAnchor(range.getFirstRow(), range.getFirstColumn() + i);
			}
		}
	}

	/**
	 * Writes FILTERMODE (when rows are hidden by the filter), AUTOFILTERINFO and the AUTOFILTER
	 * records of the filtered columns.
	 */
	public void write(BiffWriter output) throws Exception
	{
		if (filters.isEmpty())
		{
			return;
		}
		if (filterMode)
		{
			output.beginRecord(0x009B);
			output.endRecord();
		}
		output.beginRecord(0x009D);
		output.write((short) filters.size());
		output.endRecord();
		for (int i = 0; i < filters.size(); i++)
		{
			filters.get(i).write(output, i);
		}
	}
}
