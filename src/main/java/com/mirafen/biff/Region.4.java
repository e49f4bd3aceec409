package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.biff.region.LinkSelection;
import com.mirafen.biff.region.MergedRegion;
import com.mirafen.collation.ChangeException;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.FormatRecord;
import com.mirafen.collation.FormulaException;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.ObjectList;
import com.mirafen.collation.ObjectReference;
import com.mirafen.collation.SheetBase;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextBuffer;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.Sheet;
import com.mirafen.pivot.ErrorKeys;
import com.mirafen.pivot.Worksheet;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.FontTable;
import com.mirafen.textlayout.SpatialIndex;
import com.mirafen.util.CharReader;
import com.mirafen.util.IteratorFilter;
import java.util.Iterator;

public class Region extends SheetBase
{
	public TextBuffer textBuffer;

	CellStyle2[]	 columnModels;
	CellStyle2[]	 auxFormats;
	CellStyle2[]	 defaultFormats;

	boolean			 recalcPending2;
	int[]				 colWidths;

	private Cell activeCell;

	private CellRange cellIndex;

	private RangeShifter eventHandler;

	/** Nesting depth of lockRange/unlockRange. */
	private int mutationCount;

	int				 columnCount;

	public final Workbook		 workbook;

	int				 lastRow;

	int				 activeRow;

	int				 activeCol;

	int				 defaultColWidth;

	private final ChangeTracker changeTracker;

	int				 sheetIndex;

	boolean			 calculating;

	boolean			 updating;

	short			 defaultAlign;

	private int cursorState;

	public RunList			 columnInfo;
	public RunList			 colModel;

	public CellRow.CellRowList cellFormats;

	private final Cell.CellFactory cellFactory;

	public final ConditionalRuleSet.ConditionalRuleSetArray dependencies;
	private ObjectList drawObjects;
	private ObjectList pendingObjects;
	private NestedArray functionRegistry;
	private NestedArray chartRegistry;

	CellStyle2 rowGridStyle;
	CellStyle2 columnGridStyle;
	CellStyle2 cellGridStyle;

	CellStyle matrix;

	public final NestedArray mergeRanges;
	public final CellGrid cellGrid;

	boolean dirty;

	public GRObject activeObject;

	private class RecalcTask extends CellRecord.ChangeSet
	{
		@Override 
		protected void finishAll() 
		{ 
			// Read before super.finishAll runs, so the merge depends on whether changes were
			// pending on entry.
			boolean pending = (pendingCount() > 0); 
			super.finishAll();
		
			if (pending) 
				Region.this.dependencies.mergeDuplicates();
		}
	}

	public static class CellValidator
	{
		/**
		 * Drops the change from a record that does not overlap the change's rectangle, and always
		 * returns true.
		 */
		protected boolean handleChange(CellRecord record, CellRecord.Change change) 
			throws ChangeException
		{
			if (!record.overlapsRange(change.getX1(), change.getY1(), 
															 change.getX2(), change.getY2()))
				record.removeChange(change);
							
			return true; 
		}
	}

	public class SheetRef extends ObjectReference
	{
		public final Region getSheet()
		{
			return Region.this;
		}

		@Override
		public Copyable cloneFor(CopyInfo info)
		{
			return ((Region) getSheet().newInstance(info)).new SheetRef(this, info);
		}

		@Override
		public void copyFrom(CopyableValue source, CopyInfo info)
		{
			CopyContext context = (CopyContext) info;
			SheetRef other = (SheetRef) source;
			CopyContext target = new CopyContext(getSheet(), other.getSheet());
			// The shallow flag is carried over to the new context built for these two sheets.
			if (context.isShallow())
				target.setShallow();
			getSheet().copy(((SheetRef) source).getSheet(), target);
		}

		@Override
		public int compare(CopyableValue other)
		{
			// This is an identity test, not an ordering: 0 only for the same object, 1 otherwise.
			return (other != this) ? 1 : 0;
		}

		SheetRef() {}

		protected SheetRef(SheetRef source, CopyInfo info)
		{
			super(source, info);
		}
	}

	/**
	 * Imports separator-delimited text into the sheet starting at range's top-left corner, and
	 * stretches range to the extent of the data. The reader is read twice, so it must support
	 * reset(), and a '\0' char marks the end of input. On empty input nothing is cleared and range
	 * is left with row2 one above row1.
	 */
	void importDelimited(RangeRef range, CharReader reader, boolean keepFormats, boolean replaceCells, char separator)
		throws Exception
	{
		// Copy taken before range is stretched below, so the caller's original extent is still
		// known at the end.
		final RangeRef origin = new RangeRef(range);

		reader.reset();

		int rows = 0;
		// Starts at 1 because a line without any separator still holds one column.
		int cols = 1;

		// first pass: count the rows and the widest row's columns
		char nextChar = reader.read();
	
		while (nextChar != '\0')
		{
			++rows;
	
			int colCount = 1;
			boolean quotesPaired = false;
	
			do
			{
				if (nextChar == '"') quotesPaired = (quotesPaired == false);
				
				if ((nextChar == '\r') || (nextChar == '\n')) 
					break;
				else if ((nextChar == separator) && (quotesPaired == false))
					++colCount;
			
			} while ((nextChar = reader.read()) != '\0');
		
			if (colCount > cols)
			{
				cols = colCount;
			}
	
			// CRLF counts as one line break; a lone CR or LF also ends a line. Anything else here
			// means end of input.
			if ((nextChar == '\r') || (nextChar == '\n'))
			{
				char cr = nextChar;
	
				nextChar = reader.read();
	
				if ((cr == '\r') && (nextChar == '\n'))
				{
					nextChar = reader.read();
				}
			}
			else
			{	
				break;
			}
		}
	
		// stretch range to accomodate data set
		range.setRow2(range.getRow1() + rows - 1);
		range.setCol2(range.getCol1() + cols - 1);
	
		if (rows == 0)
			return;
	
		// Row and column indexes are zero-based, so 1048575 and 16383 are the last valid row and
		// column.
		if ((range.getRow2() > 1048575) || (range.getCol2() > 16383)) 
			throwSXException((short) 28);
	
		char[] buf = new char[32768];
		short[] ext = new short[1];
	
		// The whole target area is cleared before any value is written; replaceCells selects a
		// different flag value for this clear.
		clearArea(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), 
				 false, (short) 7, (replaceCells) ? (short) 7 : (short) 6, keepFormats);

		// Stays true until every row is stored, so an exception from here on rolls the workbook
		// back, while the parser is always released.
		boolean fail = true;
		StringParser parser = getCalcEngine().createParser();
		int calcDefaultFormat = workbook.cellStyles.getDefaultIndex();
	
		try
		{
			// second pass: store the values
			reader.reset();
	
			ensureRows(range.getRow2());
	
			int row = range.getRow1();
			nextChar = reader.read();
	
			while (nextChar != '\0')
			{
				CellRow currentRow = getOrCreateRow(row);
				int col = range.getCol1();
				
				while ((nextChar != '\0') && (nextChar != '\r') && (nextChar != '\n'))
				{
					int dataLenTotal = 0;
					boolean quotesPaired = false;
					boolean trim;
					int trimCount = 0;

					do
					{
						if (trim = (nextChar == '"')) quotesPaired = (quotesPaired == false);
						
						if (trim) ++trimCount; else trimCount = 0;
						
						if ((nextChar == '\r') || (nextChar == '\n') || (nextChar == separator)) if (quotesPaired == false) break;
	
						// Checked before storing, so a field holds at most 32767 chars and buf
						// never overflows.
						if (dataLenTotal == 32767) throwSXException((short) 25); 
	
						// drop the enclosing quotes and the first quote of each doubled pair
						if ((quotesPaired != true) || (trimCount != 1)) if ((quotesPaired == true) || (trim == false)) buf[dataLenTotal++] = nextChar;
						
					} while ((nextChar = reader.read()) != '\0');
	
					if (dataLenTotal != 0)
					{
						// Checked on the raw text before parsing so that, for example, "007" stays
						// text instead of becoming 7. "0.5", "0,5" and a lone "0" are still parsed
						// as numbers.
						boolean wasLeadingZeroNumber = isLeadingZeroNumber(buf, dataLenTotal);

						parser.set(buf, 0, dataLenTotal);
		
						// parseValue may set a format index here. A value of -1 means none was
						// set, and when keepFormats is true, null is passed so none can be set.
						ext[0] = -1;
						Cell cell;
						// With replaceCells a new cell with the position's style and the default
						// format replaces whatever was there; otherwise the existing cell is
						// reused and keeps its format.
						if (replaceCells)
						{
							currentRow.ensureCapacity(range.getCol2());
							cell = new Cell(this, getStyleAt(row, col));
							cell.setFormatIndex(calcDefaultFormat);
							// The value is stored as text when it has a leading zero, when the
							// cell's number format has type 0x08, or when parsing fails.
							if (wasLeadingZeroNumber || (cell.style.numberFormat.getType() == 0x08) || (!cell.parseValue(workbook.formats, parser, (keepFormats) ? null : ext)) )
								cell.setText(parser);
							currentRow.setCell(col, cell);
						}
						else
						{
							cell = getOrCreateCell(row, col, false, true, false);
							if (wasLeadingZeroNumber || (cell.style.numberFormat.getType() == 0x08) || (!cell.parseValue(workbook.formats, parser, (keepFormats) ? null : ext)) )
								cell.setText(parser);
						}
	
						if (!keepFormats)
						{
							// A format found while parsing is applied to the cell only when it
							// differs from the cell's current number format.
							if (ext[0] >= 0)
							{
								FormatRecord extraFormat = workbook.getFormat(ext[0]);
								if (extraFormat != cell.style.numberFormat)
									fillRange(new CellRange(row, col), extraFormat);
							}
						}
					}
		
					// Only a separator moves to the next column; a line break or end of input ends
					// the row.
					if (nextChar == separator)
					{
						++col;
						nextChar = reader.read();
					}
				}
	
				cellFormats.updateRow(row);
	
				if ((nextChar == '\r') || (nextChar == '\n'))
				{
					char cr = nextChar;
					
					nextChar = reader.read();
		
					if ((cr == '\r') && (nextChar == '\n'))
					{
						nextChar = reader.read();
					}
				}
				else
				{
					break;
				}
	
				++row;
			}

			fail = false;

			// When the data held a single value but the caller passed a larger range, copyRange is
			// run between the caller's original range and that one cell.
			if (range.isSingleCell())
			{
				if (!origin.isSingleCell())
					copyRange(origin.getRow1(), origin.getCol1(), origin.getRow2(), origin.getCol2(),
						this, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), true, (short) 7, false, true);
			}
		}
		finally
		{
			workbook.formats.release(parser);

			if (fail) workbook.rollback();
		}
 		super.shrink();
	}

	/**
	 * True for text of two or more chars that starts with '0' and has only digits from index 2 on,
	 * unless index 1 is '.' or ','. Examples: "0123" gives true, "0.5" gives false, "0" gives
	 * false.
	 */
	private boolean isLeadingZeroNumber(char buf[], int dataLenTotal)
	{
		boolean isZeroNumber = false;
		if (dataLenTotal > 1) isZeroNumber = (buf[0] == '0');
		if ((dataLenTotal > 2) && ((buf[1] == '.') || (buf[1] == ','))) isZeroNumber = false;
		for (int i = 2; i < dataLenTotal; ++i)
			if ((buf[i] < '0') || (buf[i] > '9')) isZeroNumber = false;

		return isZeroNumber;	
	}

	final public CollationSource getCalcEngine()
	{
		return workbook.getCalcEngine();
	}

	void clearRows(int row1, int row2)
	{
		if (row2 > getLastIndex())
			row2 = getLastIndex();
	
		for (int i = row1; i <= row2; ++i)
		{
			cellFormats.updateRow(i);
		}
		
		super.shrink();
	}

	/**
	 * Sorts the row indexes by compareRows into b, using a as scratch space. The arrays swap roles
	 * at each level, so both must hold the same indexes in fromIndex..toIndex on entry.
	 */
	private void mergeSort(int a[], int b[], int fromIndex, int toIndex)
	{
		int fastestIndex = 7;
		int l = toIndex - fromIndex;

		// Runs shorter than 7 are insertion-sorted in place in b.
		if (l < fastestIndex)
		{
	 		int i = fromIndex;
			int j = toIndex;
	
			for (; i < j; ++i)
			{
				for (int k = i; (k > fromIndex) && (compareRows(b[k-1], b[k]) > 0); --k)
				{
 		   			int temp = b[k];
 		   			b[k] = b[k - 1];
 		   			b[k - 1] = temp;
	 			}
			}
	
			return;
		}
	
		int mid = (fromIndex + toIndex) / 2;
	
		mergeSort(b, a, fromIndex, mid);
		mergeSort(b, a, mid, toIndex);
	
		// When the two halves are already in order, the merge is replaced by a straight copy.
		if (compareRows(a[mid-1], a[mid]) <= 0)
		{
	 		System.arraycopy(a, fromIndex, b, fromIndex, l);
	 		return;
		}
	
		int i = fromIndex;
		int j = mid;
	
		for (int k = fromIndex; k < toIndex; ++k)
		{
			// Using <= takes the left element on ties, which keeps the sort stable.
			if ((j >= toIndex) || ((i < mid) && (compareRows(a[i], a[j]) <= 0)))
			{
	 		   b[k] = a[i++];
			}
			else
			{
	 		   b[k] = a[j++];
			}
   		}
	}

	/**
	 * While dirty is set, these workbook calls are skipped.
	 */
	void beginUpdate() { if (!dirty) workbook.beginUpdate(); }
	void endUpdate() { if (!dirty) workbook.endUpdate(); }
	void trimCache() { workbook.trimCache(0x8000); }
	void suspendEvents() { if (!dirty) workbook.suspendEvents(); }

	public CellStyle2 getGridRows() { return rowGridStyle; }
	public CellStyle2 getGridColumns() { return columnGridStyle; }
	public CellStyle2 getGridCells() { return cellGridStyle; }

	public CellRange getRectAt(int rowIndex, int colIndex)
	{ 
		return (CellRange) cellGrid.findAt(rowIndex, colIndex, CellRecord.CELL_KIND); 
	}

	/**
	 * Bounds are inclusive. A cell is created at every empty position, so the whole rectangle ends
	 * up populated.
	 */
	public void refreshRange(int row1, int col1, int row2, int col2, boolean formulas) 
	{
		for (int i = row1; i <= row2;  ++i)
			for (int k = col1; k <= col2;  ++k) 
			{
				Cell cell = getCell(i, k);
				if (cell == null) cell = getOrCreateCell(i, k, false, true, false);
				cell.style = workbook.formatTable.refresh(cell.style, true);
			}

		new CellHeaderObject(this, row1, col1, row2, col2).apply(this, false);
		if (formulas)
			refreshArea(row1, col1, row2, col2, false, false);
	}

	// ********************* cell grid methods *****************************

	public boolean hasItemsIn(int row1, int col1, int row2, int col2) { return (cellGrid.findIn(row1, col1, row2, col2, CellRecord.CELL_KIND) != null); }

	public SpatialIndex.RangeIterator iterateItems() { return cellGrid.iterate(CellRecord.CELL_KIND); }

	public SpatialIndex.RangeIterator iterateItemsIn(int row1, int col1, int row2, int col2) { return cellGrid.iterate(CellRecord.CELL_KIND, row1, col1, row2, col2); }

	// Range List
	public void addRangeList(ConditionalRuleSet list) { dependencies.add(list); }
	
	public ConditionalRuleSet getRangeList(int i) 
	{
		return dependencies.getItem(i);
	}

	public ConditionalRuleSet findRangeList(RangeRef2 range)
	{
		int count = getRangeListCount();
		for (int i = 0; i < count; ++i)
		{
			ConditionalRuleSet list = getRangeList(i);

			if (list.coversRange(range))
			{
				return list;
			}
		}

		return null;
	}
	
	public int getRangeListCount() { return dependencies.size(); }

	void recalcRangeList(ConditionalRuleSet list, boolean lock)
	{
		for (int i = list.countRanges(); i > 0;)
		{
			RangeRef2 ref = list.getRange(--i);
			refreshRows(ref.getTop(), ref.getBottom(), false, false, lock);
		}
	}

	// Links
	public MergedRegion addLinkFull(int row1, int col1, int row2, int col2, 
	String address, int kind, String name, 
	boolean update, boolean exclusive) throws CellException 
	{
		CellReferenceUtil.checkArea(row1, col1, row2, col2);

		// kind must be in -1..5. Kinds 3 and 4 also need an address that stripFragment accepts.
		if ((kind < -1) || (kind > 5)) throw new IllegalArgumentException();
		if (((kind == 3) || (kind == 4))
		 && (MergedRegion.stripFragment(address) == null))
 			throw new ReferenceException(ReferenceException.BAD_ADDRESS);

		MergedRegion link = new MergedRegion(this, row1, col1, row2, col2, kind, address, name);

		replaceLink(link, exclusive);
		if (update)
			ensureRenderer(row1, col1, row2, col2);
	
		return link;
	}

	public MergedRegion addLink(int row1, int col1, int row2, int col2, 
		String address, int kind, String name) 
		throws CellException
	{
		return addLinkFull(row1, col1, row2, col2, address, kind, name, true, false);
	}

	public int getLinkCount() { return functionRegistry.size(); }

	public MergedRegion getLink(int i) { return (MergedRegion) functionRegistry.get(i); }

	public LinkInfo[] getLinkInfos()
	{
		LinkInfo[] r = null;
		int count = getLinkCount();
		if (count > 0) 
		{
			r = new LinkInfo[count];
			for (int i = 0; i < count; ++i) 
				r[i] = getLink(i).getInfo();
		}
		return r;
	}

	public LinkSelection selectLinks(int row1, int col1, int row2, int col2)
	{
		return LinkSelection.create(this, row1, col1, row2, col2);
	}

	public LinkSelection selectLinks(RangeRef2 range)
	{
		return selectLinks(range.getTop(), range.getLeft(), range.getBottom(), range.getRight());
	}

	private void removeLinksAt(boolean copy, final int row1, final int col1, final int row2, final int col2)
	{
		Iterator iterator = IteratorFilter.filter(
			functionRegistry.iterator(), 
			new IteratorFilter.Condition()
		{
			public boolean accept(Object a)
			{
				return ((MergedRegion) a).getBounds().overlaps(row1, col1, row2, col2);
			}
		}
		);

		final CellRange aux = new CellRange(row1, col1, row2, col2);
		while (iterator.hasNext())
		{
			MergedRegion region = (MergedRegion) iterator.next();
			removeLink(region);
			if (copy)
			{
				// re-add the parts of the link that lie outside the range
				RangeCopy remaining = new RangeCopy(region.getBounds());
				remaining.subtractRect(aux);
				int len = remaining.size();
				for (int i = 0; i < len; ++i)
				{
					CellRange r = remaining.rangeAt(i);
					try
					{	
						addLink(r.getTop(), r.getLeft(), r.getBottom(), r.getRight(), region.getAddress(), region.getKind(), region.getDisplayName());	
					}
					catch (CellException e1) {}
				}
			}
			else
			{
				CellRecord first = region.getFirstRegion();
				if (first != null)
					first.clearRange(this, false);
			}
		}
	}
	
	public void removeLinksIn(boolean copy, RangeRef2 range) { removeLinksAt(copy, range.getTop(), range.getLeft(), range.getBottom(), range.getRight()); }
	
	/**
	 * Removing a link that is not registered does nothing.
	 */
	public void removeLink(MergedRegion link)
	{
		int i = functionRegistry.indexOf(link);
		if (i >= 0)
		{
			functionRegistry.remove(link);
			CellRecord first = link.getFirstRegion();
			if (first != null)
				first.clearRange(this, false);
		}
	}

	/**
	 * A non-exclusive link removes every link overlapping its bounds and is then appended. An
	 * exclusive link is first merged with equal links. If their bounds overlap, the normalized
	 * pieces are added via addLink instead of the link itself, and pieces already present
	 * unchanged are kept as they are.
	 */
	private void replaceLink(final MergedRegion link, boolean exclusive)
	{
		MergedRegion insert = link;
		if (exclusive)
		{
			final Iterator iterator = IteratorFilter.filter(
				functionRegistry.iterator(), 
				new IteratorFilter.Condition()
			{			
				public boolean accept(Object a)
				{
					return link.equals((MergedRegion) a);
				}
			});

			RangeCopy before = new RangeCopy(link.getBounds());
			while (iterator.hasNext())
			{
				MergedRegion region = (MergedRegion) iterator.next();
				before.add(region.getBounds());
			}

			int len1 = before.size();

			RangeCopy after = (RangeCopy) before.clone(new CopyContext());
			after.normalize();

			// normalize changes the rect count only when rects overlap.
			if (len1 != after.size()) // regions overlap
			{
				insert = null;

				for (int i = 0; i < len1; ++i)
				{
					CellRange r = before.rangeAt(i);
					if (after.hasRect(r)) // exact match by position
					{
						after.subtract(r, true);
					}
					else
					{
						removeLinksIn(false, r);
					}
				}

				int len2 = after.size();
				for (int i = 0; i < len2; ++i)
				{
					CellRange r = after.rangeAt(i);
					try								
					{
						addLink(r.getTop(), r.getLeft(), r.getBottom(), r.getRight(), link.getAddress(), link.getKind(), link.getDisplayName());
					}
					catch (CellException e1) {}
				}
			}
		}

		if (insert != null)
		{				
			removeLinksIn(false, insert.getBounds());
			functionRegistry.add(insert);
		}
	}

	public void insertLink(MergedRegion link) { replaceLink(link, false); }

	private void ensureRenderer(int row1, int col1, int row2, int col2)
		throws FormulaException, ChangeException, ReferenceException, CellException
	{
		// The link style is built once and reused for every later link.
		if (matrix == null)
		{
			CellFormat format = new CellFormat(workbook.getCalcEngine());
			format.setBase(workbook.getBaseFormat());
			FontTable fonts = workbook.getFontTable();			
			format.setColor(new ColorIndex(fonts.getColor(fonts.getFont(64), 8)));
			format.underlined = true;

			matrix = new CellStyle(workbook);
			matrix.setShared(false);
			matrix.setFormat(format);
		}

		matrix.apply(this, row1, col1, row2, col2);
	}

	public void setZoom(int row, int col, int zoom)
	{
		activeRow = row;
		activeCol = col;
		defaultColWidth = zoom;
	}

	/**
	 * Calls nest. Only the outermost lockRange begins the shift, and only the matching last
	 * unlockRange ends it.
	 */
	void lockRange(boolean first, boolean second, int row1, int column1)
		throws ChangeException
	{
		if (mutationCount == 0)
		{
			SpatialIndex.RangeIterator iterator = cellGrid.iterate(null, row1, column1, 1048576, 16384);
			while (iterator.hasMore())
			{
				CellRecord record = (CellRecord) iterator.next();
				if (record.isDirty() && (first && !record.isFixed(false) || second && !record.isFixed(true)))
					record.beginShift(first, second, row1, column1);
			}

			iterator.close();
		}

		++mutationCount;
	}

	void unlockRange(boolean first, boolean second, int row1, int column1)
	{
		if (mutationCount == 1)
		{
			SpatialIndex.ColumnIterator iterator = cellGrid.iterateColumns(null, column1, row1, 16383L, 1048575L);
			while (iterator.hasMore())
			{
				CellRecord record = (CellRecord) iterator.next();
				if (record.isDirty() && (first && !record.isFixed(false) || second && !record.isFixed(true)))
				{
					// A record is taken out of the grid while its position changes and added back
					// afterwards, so the spatial index stays consistent.
					cellGrid.remove(record);
					record.endShift(first, second, row1, column1);
					cellGrid.add((SpatialIndex.Entry) record);
				}
			}
		}

		--mutationCount;
	}

	/**
	 * Scales by (activeRow/256)/(activeCol/1440) forward and by the inverse backward, rounding
	 * half up. With activeRow 512 and activeCol 1440, a value of 10 gives 20 forward and 5
	 * backward.
	 */
	public long convertUnits(long value, boolean forward)
	{
		return (forward) ? (
		((long) (activeRow / 256.0 / (activeCol / 1440.0) * value + .5)) 
		) : (
		((long) (activeCol / 1440.0 / (activeRow / 256.0) * value + .5)) 
		);
	}

	public void readAnchor(CellRegion region, long top, long left, long bottom, long right)
	{
			// x
			columnInfo.seekTo(left); 
			region.setFirstCol(columnInfo.position);
			region.startCol = (short) columnInfo.subPosition;

			columnInfo.seekTo(right);
			region.setLastCol(columnInfo.position);
			region.endCol = (short) columnInfo.subPosition;

			// y
			colModel.seekTo(top);
			region.setFirstRow(colModel.position);
			region.startRow = (short) colModel.subPosition;

			colModel.seekTo(bottom);
			region.setLastRow(colModel.position);
			region.endRow = (short) colModel.subPosition;
	}

	public void writeAnchor(CellRegion region, long top, long left, long bottom, long right)
	{
			// Values are divided by 635 and rounded to nearest before seeking, so 6350 becomes 10.
			// readAnchor seeks with its values unconverted.
			top = (long) ((top / 635.0) + .5);
			bottom = (long) ((bottom / 635.0) + .5);

			left = (long) ((left / 635.0) + .5);
			right = (long) ((right / 635.0) + .5);

			// x
			columnInfo.seekPixels(left); 
			region.setFirstCol(columnInfo.position);
			region.startCol = (short) columnInfo.subPosition;

			columnInfo.seekPixels(right);
			region.setLastCol(columnInfo.position);
			region.endCol = (short) columnInfo.subPosition;

			// y
			colModel.seekPixels(top);
			region.setFirstRow(colModel.position);
			region.startRow = (short) colModel.subPosition;

			colModel.seekPixels(bottom);
			region.setLastRow(colModel.position);
			region.endRow = (short) colModel.subPosition;
	}

	public FormattedCell getObject(int i) { return (FormattedCell) mergeRanges.get(i); }

	public void refreshDrawings()
	{
		if (hasUndo())
		{
			Sheet data = getCurrentState();
			for (int i = 0; i < data.getCount(); ++i)
			{
				FormattedCell drawing = data.get(i);
				if (drawing instanceof DrawingChart)
				{
					((DrawingChart) drawing).refresh();
				}
			}
		}
	}

	public CellStyle getRendererAt(int row1, int col1, int row2, int col2) throws CellException
	{
		return getRenderer(new CellRange(row1, col1, row2, col2));
	}

	public CellStyle getRenderer(RangeRef2 ref) throws CellException
	{
		return workbook.getRenderer(sheetIndex, ref.getTop(), ref.getLeft(), sheetIndex, ref.getBottom(), ref.getRight());
	}

	public SheetContext getPrimaryObject()
	{
		// Gives the first entry of the current state only for a hidden sheet with undo. A failing
		// lookup or cast gives null.
		if (isHidden() && hasUndo())
		{
			try
			{
				return (SheetContext) getCurrentState().get(0);
			}
			catch (Exception e)
			{
				return null;
			}
		}

		return null;
	}

	public void addDrawing(Worksheet drawing) { chartRegistry.add(drawing); }

	public void removeDrawing(Worksheet drawing) { chartRegistry.remove(drawing); }

	public Worksheet getDrawing(int i) { return (Worksheet) chartRegistry.get(i); }

	public Worksheet findDrawing(StringSink title)
	{
		Worksheet drawing;
		if (title == null) return null;

		// Searched from the end, so when titles repeat the most recently added drawing wins.
		for (int i = chartRegistry.size(); --i >= 0; )
			if ((drawing = getDrawing(i)).getTitle().matches(title))
				return drawing;

		return null;
	}

	public int getDrawingCount() { return chartRegistry.size(); }

	public Worksheet findDrawingAt(RangeRef2 r)
	{
		// An object record in the cell grid takes precedence over the registry scan.
		Worksheet drawing = Worksheet.fromRecord((CellRecord) cellGrid.find(r, CellRecord.OBJECT_KIND));
				
		if (drawing != null)
		{
			return drawing;
		}
		else
		{
			for (int i = chartRegistry.size(); --i >= 0;)
			{
				drawing = getDrawing(i);
				if (drawing.covers(r))
					return drawing;
			}
			return null;
		}
	}

	public void forEachDrawing(NestedArray target)
	{
		for (int i = chartRegistry.size(); --i >= 0;)
			target.add(getDrawing(i));
	}

	/**
	 * Returns id unchanged when it is non-null and unused. Otherwise returns the base name with
	 * the smallest free suffix from 1 on, such as base1, then base2.
	 */
	public StringSink findUnusedId(StringSink id)
	{	
		if ((id == null) || (findDrawing(id) != null))
		{
			StringSink str = new StringSink(ErrorKeys.of(getBook().getCalcEngine()).getString(1073741825));
			StringSink str1 = new StringSink(str);

			// append 1, 2, ... to the base name until the name is free
			for (int i = 1;; str1.assign(str))
			{
				str1.append(i++);

				if (findDrawing(str1) == null) break;
			}

			return str1;
		}
		else
		{
			return id;
		}
	}

	public void clearRange(int row1, int col1, int row2, int col2)
		throws ChangeException
	{
		final SpatialIndex.RangeIterator records = cellGrid.iterate(null, row1, col1, row2, col2);
		workbook.enterUpdate();

		final CellRecord.Change aChange = CellRecord.Change.createInsert(this, row1, col1, row2, col2);

		CellRecord record = null;
		while (records.hasMore()) 
		{
			record = (CellRecord) records.next();
	 		if (record.overlapsRange(row1, col1, row2, col2))
			{
				// Overlapping records get the change only if they have property 7; non-overlapping
				// ones have it removed.
				if (record.hasProperty((short) 7)) 
					record.replaceChange(aChange);
			}
	 		else 
			{
				record.removeChange(aChange);
	 		}
		}

		workbook.notifier.rangeListener.cleared(this, row1, col1, row2, col2);
		workbook.leaveUpdate();
		records.close();
	}

	public void removeRange(int row1, int col1, int row2, int col2)
		throws ChangeException, CellException
	{
		SpatialIndex.RangeIterator records = cellGrid.iterate(null, row1, col1, row2, col2);
		workbook.enterUpdate();
		// Cells are cleared first, so the emptiness test below sees the cleared state.
		clearCells(row1, col1, row2, col2, (short) 15);

		final CellRecord.Change aChange = CellRecord.Change.createDelete(this, row1, col1, row2, col2);

		CellRecord record = null;
		while (records.hasMore())
		{
			record = (CellRecord) records.next();
		 	if (record.overlapsRange(row1, col1, row2, col2))
			{
				if (record.isEmpty())
					record.clearChange(aChange);
			}
		 	else
			{
				record.removeChange(aChange);
		 	}
		}

		workbook.notifier.rangeListener.removed(this, row1, col1, row2, col2); 

		workbook.leaveUpdate();
		records.close();
	}
}
