/*
 * Models one line of a pivot table's row or column area, meaning its items, shape flags, position
 * and order, and writes that line into a sheet. Constructors and setters fill in the kind, the
 * item count (col), the first item position (row) and the shape bits. The compare and compareSpans
 * methods order lines for sorting. The applyMapping, resolveIndex and updateOrder methods remap
 * items and recompute how far the line's own items reach. The fillRange method, with
 * fillSpanCells, then writes a label or item values along one column (primary) or one row of the
 * target range. ItemList and SpanList are typed arrays of items and spans.
 */
package com.mirafen.pivot;

import com.mirafen.biff.CellStyle2;
import com.mirafen.biff.Range;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.LabelFormatter;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.ObjectArray;
import com.mirafen.collation.SortableValue;
import com.mirafen.collation.StringSink;
import com.mirafen.numeric.MathUtil;

public class CellSpan extends SortableValue {
/**
 * Typed array of span items; setArray keeps a typed reference to the backing array, so itemAt
 * reads it without casts and is only as current as the last setArray call.
 */
public static class ItemList extends NestedArray
{
	private SpanItem items[];

	@Override
	public CellArray newInstance(CopyInfo copyInfo)
	{
		return new ItemList();
	}

	@Override
	protected void setArray(Object[] o)
	{
		super.setArray(o);
		items = (SpanItem[])o;
	}

	protected SpanItem itemAt(int index)
	{
		return items[index];
	}

	/**
	 * Copies this list's size() entries from last to first, so the source must hold at least that
	 * many; extra source entries are ignored.
	 */
	protected void copyItemsFrom(ItemList source)
	{
		int count = size();
		while (--count >= 0)
		{
			setAt(count, source.getAt(count));
		}
	}

	public ItemList()
	{
		super(SpanItem.class);
	}
}

/**
 * Typed array of spans; spanAt indexes the backing array without a range check, while get below
 * returns null outside 0..size()-1.
 */
public static class SpanList extends ObjectArray
{
	private CellSpan spans[];

	@Override
	protected CellArray newArray(CopyInfo copyInfo)
	{
		return new SpanList();
	}

	@Override
	protected void setArray(Object[] o)
	{
		super.setArray(o);
		spans = (CellSpan[])o;
	}

	protected CellSpan spanAt(int index)
	{
		return spans[index];
	}

	/**
	 * The span at the index, or null past the last one.
	 */
	@Override
	public CellSpan get(int index)
	{
		return index >= 0 && index < size() ? spans[index] : null;
	}

	public SpanList()
	{
		super(CellSpan.class);
	}
}

	/**
	 * Table that sizeAt indexes; valid indexes are 0 through 10, and any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final short[] s_kinds =
		{
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			11,
			12};

	private final SpanItem.SpanItemList items;

	/**
	 * Set by applyMapping for a fixed entry and read by updateOrder, which only acts on it when it
	 * is 0 or more.
	 */
	private int marker = -1;
	/**
	 * One reusable sink that fillRange sets to each label before writing it.
	 */
	private StringSink text = new StringSink();
	private boolean enabled;
	/**
	 * The long value given at construction, returned by getKey and getOffsetValue.
	 */
	private long offset;
	private boolean special;
	private boolean marked;
	/**
	 * Set through setOffset and setColIndex and used as the last tie-breaker in sorting and as the
	 * data item index for wide lines.
	 */
	private int order;
	private CellSpan prev;
	private CellSpan next;
	/**
	 * Bit mask: 512 merged, 1024 cells, 2048 lead span, 4096 wide, 8192 tall; setFlags and
	 * setQueued replace the whole mask, including these bits.
	 */
	private int flags;
	/**
	 * Set by setDepth and setIndent, read back through getMarkerIndex; starts at -1 from the full
	 * constructor.
	 */
	private int depth;
	private boolean hidden;
	private boolean locked;
	private int index;
	private int row;
	private short kind;
	/**
	 * Count of the line's own items; the constructor also uses it as the item list capacity, and
	 * updateOrder recomputes it.
	 */
	private int col;
	private boolean partial;

	private CellSpan()
	{
		items = new SpanItem.SpanItemList();
	}

	private CellSpan(int row, short kind, int col, long value)
	{
		items = new SpanItem.SpanItemList();
		items.setCapacity(col);

		this.row = row;
		this.col = col;
		this.kind = kind;
		offset = value;

		prev = null;
		next = null;

		hidden = false;
		locked = false;
		index = -1;
		depth = -1;
	}

	CellSpan(int row, short kind, int col)
	{
		this(row, kind, col, 0);
	}

	/**
	 * Builds a span from a file record: row 0, kind atLeft, col left, offset top. A wide line
	 * (atTop) takes right as its order value, first sets locked, and the kind picks the shape: 13
	 * lead span, 14 tall, 0 none, and any other kind cells when last is true, or merged otherwise.
	 */
	CellSpan(
		long top,
		boolean first,
		boolean last,
		short atLeft,
		int left,
		boolean atTop,
		int right)
	{
		this(0, atLeft, left, top);

		setWide(atTop);
		if (atTop)
			setOffset(right);
		setLocked(first);

		switch (atLeft)
		{
			case 0 :
				break;
			case 13 :
				setLeadSpan(true);
				break;
			case 14 :
				setTall(true);
				break;
			default :
				if (last)
					setCells(true);
				else
					setMerged(true);
		}
	}

	@Override
	public CellArray newCopy(CopyInfo copyInfo)
	{
		return new CellSpan();
	}

	/**
	 * Copies position, kind, order, flags and marker before the superclass state, then the items;
	 * the other fields keep the values of the copy's private constructor.
	 */
	@Override
	public void copyFrom(CopyableValue other, CopyInfo copyInfo)
	{
		CellSpan that = (CellSpan)other;
		this.row = that.row;
		this.col = that.col;
		this.kind = that.kind;
		this.order = that.order;
		this.flags = that.flags;
		this.marker = that.marker;

		super.copyFrom(other, copyInfo);

		items.copyFrom(that.items, copyInfo);
	}

	protected static short sizeAt(int index)
	{
		return s_kinds[index];
	}

	protected final boolean isHidden()
	{
		return hidden;
	}

	/**
	 * Sets the hidden state that isVisible reads; the locked field is not touched.
	 */
	protected final void lock()
	{
		hidden = true;
	}

	protected final boolean isLocked()
	{
		return locked;
	}

	protected final void setLocked(boolean value)
	{
		locked = value;
	}

	protected boolean isFlagged()
	{
		return enabled;
	}

	protected void setEnabled(boolean value)
	{
		enabled = value;
	}

	protected boolean isMarked()
	{
		return marked;
	}

	/**
	 * Takes the line's flags as the file records them (the subtotal, block, grand total and data
	 * bits are the shape flags).
	 */
	protected void setFlags(int value)
	{
		flags = value;
	}

	/**
	 * The indent of the line's label.
	 */
	protected void setIndent(int value)
	{
		setDepth(value);
	}

	protected boolean isGrandTotal()
	{
		return isLeadSpan();
	}

	/**
	 * True for a line that shows one data value of several.
	 */
	protected boolean isDataLine()
	{
		return isWide();
	}

	/**
	 * Marks a grand total line that does not go down to every field.
	 */
	protected void setPartial(boolean value)
	{
		partial = value;
	}

	protected boolean isPartial()
	{
		return partial;
	}

	/**
	 * True when the span shows: it is neither hidden nor marked.
	 */
	protected boolean isVisible()
	{
		return !hidden && !marked;
	}

	protected void setMarked(boolean value)
	{
		marked = value;
	}

	protected int getIndex()
	{
		return index;
	}

	protected void setIndex(int value)
	{
		index = value;
	}

	protected boolean isSpecial()
	{
		return special;
	}

	protected void setFlagD(boolean value)
	{
		special = value;
	}

	protected final CellSpan getNext()
	{
		return prev;
	}

	protected final CellSpan getPrev()
	{
		return next;
	}

	/**
	 * Inserts span directly after this one; a cells span is chained through the field getPrev
	 * reads, and any other span through the field getNext reads.
	 */
	protected final void linkAfter(CellSpan span)
	{
		if (span.isCells())
		{
			span.next = this.next;
			this.next = span;
		}
		else
		{
			span.prev = this.prev;
			this.prev = span;
		}
	}

	protected final boolean isZeroKind()
	{
		return kind == 0;
	}

	protected final void setOffset(int value)
	{
		order = value;
	}

	protected final void setDepth(int value)
	{
		depth = value;
	}

	protected final void setMerged(boolean value)
	{
		setFlag(value, 512);
	}

	protected final void setCells(boolean value)
	{
		setFlag(value, 1024);
	}

	protected final void setLeadSpan(boolean value)
	{
		setFlag(value, 2048);
	}

	protected final void setWide(boolean value)
	{
		setFlag(value, 4096);
	}

	protected final void setTall(boolean value)
	{
		setFlag(value, 8192);
	}

	protected final void setQueued(int value)
	{
		flags = value;
	}

	protected final int getOrderValue()
	{
		return order;
	}

	protected final int getMarkerIndex()
	{
		return depth;
	}

	/**
	 * A lead span bit overrides the merged bit, so a span carrying both counts as a lead span
	 * only.
	 */
	protected final boolean isMerged()
	{
		return hasFlag(512) && !hasFlag(2048);
	}

	protected final boolean isCells()
	{
		return hasFlag(1024);
	}

	protected final boolean isLeadSpan()
	{
		return hasFlag(2048);
	}

	protected final boolean isWide()
	{
		return hasFlag(4096);
	}

	protected final boolean isTall()
	{
		return hasFlag(8192);
	}

	protected final int getFlagsValue()
	{
		return flags;
	}

	protected void setSpanRow(int value)
	{
		row = value;
	}

	protected int getRow()
	{
		return row;
	}

	protected void setSpanCol(int value)
	{
		col = value;
	}

	protected int getCol()
	{
		return col;
	}

	/**
	 * Kind 13 lines report column 0 whatever their item count.
	 */
	protected int getSpanCol()
	{
		return (kind == 13) ? 0 : col;
	}

	/**
	 * Maps a kind to its sort rank: 0 gives 0, 14 gives 2, 13 gives 4, and any other kind gives 3
	 * for a cells line or 1 otherwise, so for example kind 5 that is not cells ranks 1.
	 */
	protected static short kindFor(short value, boolean queued)
	{
		short sortKind = 0;
		switch (value)
		{
			case 0 :
				sortKind = 0;
				break;
			case 13 :
				sortKind = 4;
				break;
			case 14 :
				sortKind = 2;
				break;
			default :
				sortKind = queued ? (short)3 : (short)1;
		}
		return sortKind;
	}

	protected short getSortKind()
	{
		return kindFor(kind, isCells());
	}

	/**
	 * Sets or clears the given bit mask; for example, flags 0x0600 with setFlag(false, 512)
	 * becomes 0x0400.
	 */
	private void setFlag(boolean value, int flagIndex)
	{
		if (value)
			flags = flags | flagIndex;
		else
			flags = flags & (~flagIndex);
	}

	protected boolean hasFlag(int flagIndex)
	{
		return (flags & flagIndex) != 0;
	}

	/**
	 * Tie-breaker that never returns 0. Locked lines sort before unlocked ones, and two locked
	 * lines go by col. Otherwise the larger col sorts first: cols 3 against 5 give -2, turned into
	 * 1. Equal cols then go by sort rank, then by kind, then by order value, where a tie gives 1.
	 */
	private int compareSpans(CellSpan that)
	{
		int order = 1;
		if (this.locked && that.locked)
			order = this.getCol() - that.getCol() >= 0 ? 1 : -1;
		else if (this.locked)
			order = -1;
		else if (that.locked)
			order = 1;
		else
		{
			order = this.getCol() - that.getCol();

			if (order < 0)
				order = 1;
			else if (order > 0)
				order = -1;
			else
			{
				order = this.getSortKind() - that.getSortKind();

				if (order < 0)
					order = -1;
				else if (order > 0)
					order = 1;
				else
				{
					order = this.getKind() - that.getKind();

					if (order < 0)
						order = -1;
					else if (order > 0)
						order = 1;
					else
					{
						order = this.getOrderValue() - that.getOrderValue();
						order = order >= 0 ? 1 : -1;
					}
				}
			}
		}
		return order;
	}

	/**
	 * Lead spans sort after every other line and cells lines after the rest, each group ordered
	 * within itself. Cells lines compare the sort key of their last own item (col - 1), then kind,
	 * then order value. Other lines compare items position by position and fall back to
	 * compareSpans when all of them match.
	 */
	@Override
	public int compare(CopyableValue other)
	{
		CellSpan that = (CellSpan)other;

		int order;
		if (this.isLeadSpan() && that.isLeadSpan())
		{
			order = compareSpans(that);
		}
		else if (this.isLeadSpan())
		{
			order = 1;
		}
		else if (that.isLeadSpan())
		{
			order = -1;
		}
		else if (this.isCells() && that.isCells())
		{
			SpanItem thisItem = this.items.get(this.getCol() - 1);
			SpanItem thatItem = that.items.get(that.getCol() - 1);

			int compare = thisItem.sortKey() - thatItem.sortKey();
			if (compare < 0)
			{
				order = -1;
			}
			else if (compare > 0)
			{
				order = 1;
			}
			else
			{
				order = this.getKind() - that.getKind();
				if (order < 0)
				{
					order = -1;
				}
				else if (order > 0)
				{
					order = 1;
				}
				else
				{
					order = this.getOrderValue() >= that.getOrderValue() ? 1 : -1;
				}
			}
		}
		else if (this.isCells())
		{
			order = 1;
		}
		else if (that.isCells())
		{
			order = -1;
		}
		else
		{
			// Normally every item is compared. When this line is wide, the count shrinks to the
			// col of whichever side is merged with col no more than its depth, or else to the
			// smaller col; for example, a merged col of 2 with depth 3 compares 2 items.
			int compareCount = items.size();
			if (isWide())
			{
				if (this.isMerged() && this.getCol() <= this.getMarkerIndex())
				{
					compareCount = getCol();
				}
				else if (that.isMerged() && that.getCol() <= that.getMarkerIndex())
				{
					compareCount = that.getCol();
				}
				else
				{
					compareCount = MathUtil.minInt(getCol(), that.getCol());
				}
			}

			order = 0;
			for (int index = 0; index < compareCount; index++)
			{
				SpanItem thisItem = this.items.get(index);
				SpanItem thatItem = that.items.get(index);

				// Positions empty on both sides are skipped; neither line is a cells line here, so
				// an empty item on this side gives -1 and one on the other side gives 1.
				if (!thisItem.isEmpty() || !thatItem.isEmpty())
				{
					if (thisItem.isEmpty())
					{
						order = this.isCells() ? 1 : -1;
						break;
					}
					else if (thatItem.isEmpty())
					{
						order = that.isCells() ? -1 : 1;
						break;
					}
					else
					{
						int compare = thisItem.sortKey() - thatItem.sortKey();
						if (compare < 0)
						{
							order = -1;
							break;
						}
						else if (compare > 0)
						{
							order = 1;
							break;
						}
					}
				}
			}

			if (order == 0)
			{
				order = compareSpans(that);
			}
		}

		return order;
	}

	/**
	 * Writes item values along one line of range. Primary covers column left + index over all
	 * rows, otherwise row top + index over all columns, with off as the position along the line.
	 * Positions outside [first, last) get blanks, and positions beyond row 65535 or column 255,
	 * the limits of a BIFF sheet, are skipped.
	 */
	private void fillSpanCells(
		int index,
		Worksheet worksheet,
		Sheet2 canvas,
		Range range,
		boolean primary,
		int first,
		int last)
	{
		StyleSource styles = worksheet.getStyleSource();
		int top = range.getTop2() + (primary ? 0 : index);
		int bottom = primary ? range.getBottom() : top;
		int left = range.getLeft() + (primary ? index : 0);
		int right = primary ? left : range.getRight();

		for (int row = top; row <= bottom; row++)
		{
			for (int col = left; col <= right; col++)
			{
				int off = primary ? row - top : col - left;
				if (off < first || off >= last)
				{
					canvas.writeCell(row, col, null, styles.styleAt(row, col), false);
				}
				else if (row > 65535 || col > 255)
				{
					// Write nothing if expanded outside of a Sheet2
				}
				else
				{
					SpanItem item = this.itemAt(off);

					if (item.isEmpty())
					{
						// Empty items still write a blank so that the cell takes its style; data
						// items and labelled pivot items write their own value.
						canvas.writeCell(row, col, null, worksheet.getStyleSource().styleAt(row, col), false);
					}
					else if (item.isDataItem())
					{
						DataItem pivotItem = (DataItem)item;
						CellStyle2 style = worksheet.getStyleSource().styleAt(row, col);
						canvas.writeCell(row, col, pivotItem.getValue(), style, false);
					}
					else
					{
						PivotItem pivotItem = (PivotItem)item;
						if (pivotItem.hasLabel())
						{
							CellStyle2 style = worksheet.getStyleSource().styleAt(row, col);
							canvas.writeCell(row, col, pivotItem.getValue(), style, false);					
						}
						else
						{
							CellValue field = pivotItem.getField();
							// Unlabelled date items get builtin format 19, 14 or 22 when the
							// owner's format is the normal one. The choice depends on whether the
							// value is below 1, a whole number, or neither; for example, 3.0 takes
							// format 14 and 2.5 takes format 22. Number items take the owner's format.
							if (field instanceof DateValue)
							{
								double value = field.getDouble();
								if (value < 1)
								{
									NumberFormat format = pivotItem.getOwner().getDefaultFormat();
									if (format == worksheet.getBook().getNormalFormat())
									{
										format = worksheet.getBook().getBuiltinFormat(19);
									}
									CellStyle2 style = worksheet.getStyleSource().styleAt(row, col, format);
									canvas.writeCell(row, col, field.getDouble(), style, false);							
								}
								else if (Math.IEEEremainder(value, 1) == 0)
								{
									NumberFormat format = pivotItem.getOwner().getDefaultFormat();
									if (format == worksheet.getBook().getNormalFormat())
									{
										format = worksheet.getBook().getBuiltinFormat(14);
									}
									CellStyle2 style = worksheet.getStyleSource().styleAt(row, col, format);
									canvas.writeCell(row, col, field.getDouble(), style, false);							
								}
								else
								{
									NumberFormat format = pivotItem.getOwner().getDefaultFormat();
									if (format == worksheet.getBook().getNormalFormat())
									{
										format = worksheet.getBook().getBuiltinFormat(22);
									}
									CellStyle2 style = worksheet.getStyleSource().styleAt(row, col, format);
									canvas.writeCell(row, col, field.getDouble(), style, false);							
								}
							}
							else if (field.isNumeric())
							{
								NumberFormat format = pivotItem.getOwner().getDefaultFormat();						
								CellStyle2 style = worksheet.getStyleSource().styleAt(row, col, format);
								canvas.writeCell(row, col, field.getDouble(), style, false);							
							}
							else
							{
								CellStyle2 style = worksheet.getStyleSource().styleAt(row, col);
								canvas.writeCell(row, col, item.getValue(), style, false);							
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Writes this line into one column (primary) or one row of range, at offset index. Marked
	 * lines write nothing, and tall lines write only blanks. Lead spans and kind 0 lines at col 0
	 * write a total or empty label in the first cell. Merged and cells lines write a subtotal
	 * label at their item position. All other lines write item values.
	 */
	protected void fillRange(
		int index,
		Worksheet worksheet,
		Range range,
		boolean primary)
	{
		Sheet2 canvas = worksheet.getCanvas();
		StyleSource styles = worksheet.getStyleSource();
		String label;
		int top, bottom, left, right;

		int row, col;
		if (isMarked())
		{
			// Marked spans write nothing
		}
		else if (
			this.isLeadSpan()
				|| (isZeroKind() && this.getCol() == 0))
		{
			top = range.getTop2() + (primary ? 0 : index);
			bottom = primary ? range.getBottom() : top;
			left = range.getLeft() + (primary ? index : 0);
			right = primary ? left : range.getRight();

			for (row = top; row <= bottom; row++)
			{
				for (col = left; col <= right; col++)
				{
					if (row > 65535 || col > 255)
					{
						// Write nothing if expanded outside of a Sheet2
					}
					else if (primary ? row - top == 0 : col - left == 0)
					{
						// Wide totals name the data item selected by the order value; for example,
						// the total format is filled with that item's label.
						if (this.isWide())
						{
							DataItem pivotItem = worksheet.cellRules().getDataItem(this.getOrderValue());
							label =
								LabelFormatter.format(
									worksheet.getTotalFormat(),
									pivotItem.getLabel(true).toString());
						}
						else if (isZeroKind())
						{
							label = worksheet.getEmptyFormat();
						}
						else
						{
							label = worksheet.getLabelFormat();
						}
						text.setText(label);

						CellStyle2 style = styles.styleAt(row, col);
						canvas.writeCell(row, col, text, style, false);
					}
					else
					{
						canvas.writeCell(row, col, null, styles.styleAt(row, col), false);
					}
				}
			}
		}
		else if (this.isMerged() || this.isCells())
		{
			// The label goes in the cell of the last own item for a cells line (col - 1) and at
			// position row for a merged line; every other cell on the line is blanked.
			int count = this.isCells() ? this.getCol() - 1 : this.getRow();
			SpanItem pivotItem = this.itemAt(count);

			top = range.getTop2() + (primary ? 0 : index);
			bottom = primary ? range.getBottom() : top;
			left = range.getLeft() + (primary ? index : 0);
			right = primary ? left : range.getRight();

			for (row = top; row <= bottom; row++)
			{
				for (col = left; col <= right; col++)
				{
					int off = primary ? row - top : col - left;
					if (off == count)
					{
						if (row > 65535 || col > 255)
						{
							// Write nothing if expanded outside of a Sheet2
							continue;
						}
						else if (this.isWide())
						{
							DataItem total = worksheet.cellRules().getDataItem(this.getOrderValue());

							// A merged wide line puts its label in parentheses form when any item
							// before the label position is a data item.
							boolean inParens = false;
							if (this.isMerged())
							{
								for (int i = 0; i < count; ++i)
								{
									if (itemAt(i) instanceof DataItem)
									{
										inParens = true;
										break;
									}
								}
							}

							if (inParens)
							{
								// Kind 1 labels use the owner's formula text when it has one, or
								// else the single-field format; higher kinds add the level name at
								// kind - 2.
								if (this.getKind() == 1)
								{
									PivotItem innerField = (PivotItem)pivotItem;
									label = innerField.getOwner().getFormulaText();
									if (label == null)
									{
										label =
											LabelFormatter.format(
												worksheet.getSingleFormat(),
												pivotItem.getValue().toString());
									}
								}
								else
								{
									PivotItem innerField = (PivotItem)pivotItem;
									label = innerField.getOwner().getFormulaText();
									if (label == null)
									{
										label =
											LabelFormatter.format(
												worksheet.getFieldFormat(),
												pivotItem.getValue().toString(),
												worksheet.getLevelName(this.getKind() - 2));
									}
								}
							}
							else
							{
								if (this.getKind() == 1)
								{
									label =
										LabelFormatter.format(
											worksheet.getFieldFormat(),
											pivotItem.getValue().toString(),
											total.getLabel(true).toString());
								}
								else
								{
									String levelName =
										LabelFormatter.format(
											worksheet.getFieldName((short)(this.kind - 2)),
											total.getParentItem().getModel().getCaption().toString());

									label =
										LabelFormatter.format(
											worksheet.getFieldFormat(),
											pivotItem.getValue().toString(),
											levelName);
								}
							}
						}
						else
						{
							switch (this.getKind())
							{
								case 1 :
									PivotItem field = (PivotItem)pivotItem;
									label = field.getOwner().getFormulaText();
									if (label == null)
									{
										label =
											LabelFormatter.format(
												worksheet.getSingleFormat(),
												pivotItem.getValue().toString());
									}
									break;
								default :
									label =
										LabelFormatter.format(
											worksheet.getMultiFormat(),
											pivotItem.getValue().toString(),
											worksheet.getLevelName(this.getKind() - 2));
									break;
							}
						}

						text.setText(label);
						CellStyle2 style = styles.styleAt(row, col);
						canvas.writeCell(row, col, text, style, false);
					}
					else
					{
						canvas.writeCell(row, col, null, styles.styleAt(row, col), false);
					}
				}
			}
		}
		else if (this.isTall())
		{
			top = range.getTop2() + (primary ? 0 : index);
			bottom = primary ? range.getBottom() : top;
			left = range.getLeft() + (primary ? index : 0);
			right = primary ? left : range.getRight();

			for (row = top; row <= bottom; row++)
			{
				for (col = left; col <= right; col++)
				{
					canvas.writeCell(row, col, null, styles.styleAt(row, col), false);
				}
			}
		}
		else
		{
			// Writes own items in [row, col). A wide line then writes a second pass over [row,
			// item count), which replaces the blanks that the first pass left past col with the
			// values of the remaining items.
			fillSpanCells(index, worksheet, canvas, range, primary, this.getRow(), this.getCol());

			if (this.isWide())
			{
				fillSpanCells(index, worksheet, canvas, range, primary, this.getRow(), this.countItems());
			}
		}
	}

	/**
	 * The span's key: the offset its items make.
	 */
	protected long getKey()
	{
		return getOffsetValue();
	}

	/**
	 * The number of items the span has.
	 */
	protected int getItemCount()
	{
		return countItems();
	}

	protected int countItems()
	{	
		return items.size();
	}

	protected void addItem(SpanItem item)
	{
		items.add((Object)item);
	}

	protected SpanItem itemAt(int index)
	{
		return items.get(index);
	}

	protected long getOffsetValue()
	{
		return offset;
	}

	protected short getKind()
	{
		return kind;
	}

	/**
	 * A plain line is kind 0, not locked and not special.
	 */
	protected boolean isPlainItem()
	{
		return isZeroKind() && !isLocked() && !isSpecial();
	}

	/**
	 * Tests whether the first col items match the given pivot items and data item. Positions
	 * covered by pivotItems must hold that same pivot item (where it is non-null) or the data item
	 * itself. Later positions must hold the data item or be empty. A merged line that matches also
	 * needs the data item to be the view's item at its order value (reserved) or the first data
	 * item at or after col; if there is none, the result stays true.
	 */
	protected boolean isSolelyItem(
		DataItem item,
		PivotItem.PivotItemList pivotItems,
		boolean reserved)
	{
		int left = 0;

		SpanItem spanItem;
		for (; left < col; left++)
		{
			spanItem = itemAt(left);

			if (left < pivotItems.size())
			{
				if (spanItem instanceof PivotItem)
				{
					PivotItem pivotItem = pivotItems.itemAt(left);
					if (pivotItem != null && spanItem != pivotItems.itemAt(left))
						break;
				}
				else
				{
					if (spanItem != item)
						break;
				}
			}
			else
			{
				if (spanItem instanceof DataItem)
				{
					if (spanItem != item)
						break;
				}
				else
				{
					if (!spanItem.isEmpty())
						break;
				}
			}
		}

		if (left == col && this.isMerged())
		{
			if (reserved)
			{
				return item.getOwnerView().getView().getDataItem(this.getOrderValue()) == item;
			}
			else
			{
				for (int pos = col; pos < countItems(); ++pos)
				{
					if (this.itemAt(pos).isDataItem())
					{
						return this.itemAt(pos) == item;
					}
				}
			}
		}

		return left == col;
	}

	public void setRowIndex(int value)
	{
		this.setSpanRow(value);
	}

	public void setColIndex(int value)
	{
		this.setOffset(value);
	}

	/**
	 * Index -5 marks the line as a cells line, which is the value resolveIndex returns for a cells
	 * line without an index. A fixed entry only records the marker, and other entries put their
	 * item into the empty slot at count.
	 */
	public void applyMapping(int count, int index, CellEntry inferredItem)
	{
		if (index == -5)
		{
			setCells(true);
		}
		else
		{
			if (inferredItem.isFixed())
			{
				marker = index;
			}
			else
			{
				SpanItem item = inferredItem.getItemFor(index);
				replaceItem(count, item);
			}
		}
	}

	/**
	 * Throws AssertionError when the slot already holds a non-empty item.
	 */
	private void replaceItem(int index, SpanItem item)
	{
		SpanItem oldItem = items.get(index);
		if (oldItem.isEmpty() == false)
		{
			throw new AssertionError("We should only replace null items");
		}
		else
		{
			items.set(index, item);
		}
	}

	/**
	 * Returns -1 for a fixed entry on a line that is not kind 0, and otherwise the index of the
	 * item at index, throwing AssertionError when that item is null. A -1 on a cells line becomes
	 * -5, so applyMapping turns it back into the cells flag.
	 */
	public int resolveIndex(int index, CellEntry inferredItem)
	{
		int markerValue = -1;
		if (inferredItem.isFixed() && !isZeroKind())
		{
			markerValue = -1;
		}
		else
		{
			if (itemAt(index) == null)
			{
				throw new AssertionError();
			}
			else
			{
				markerValue = itemAt(index).getIndex();
			}
		}

		if (markerValue == -1 && isCells())
		{
			markerValue = -5;
		}
		return markerValue;
	}

	/**
	 * Recomputes col from the line's shape. Lead, merged and tall lines get row, plus 1 when they
	 * have any items, and cells lines get their item count. Other lines walk from row, stopping
	 * after a non-editable item or a span stop in the leader's chain. For example, with row 1,
	 * four items, item 2 non-editable and no anchor, col becomes 3. When row is at or past the
	 * item count, col becomes 0.
	 */
	void updateOrder(SpillRange leader)
	{
		int colVal = 0;
		if (this.isLeadSpan() || this.isMerged() || this.isTall())
		{
			colVal = getRow() + (countItems() > 0 ? 1 : 0);
		}
		else if (isCells())
		{
			colVal = countItems();
		}
		else
		{
			int anchor = -1;
			PivotView.CellRanges clearedFields = leader.getSelection().getView();
			// The anchor only applies when the leader is the view's primary range; otherwise it
			// stays -1 and never matches a position.
			if (clearedFields.getPrimary() == leader)
			{
				anchor = clearedFields.getPrimary().getAnchorIndex();
			}

			int pos = 0;
			for (pos = this.getRow(); pos < countItems(); pos++)
			{
				colVal = pos + 1;
				SpanItem pivotItem = itemAt(pos);

				if (pos == anchor)
				{
					// At the anchor, a recorded marker swaps in the view's item at that marker
					// before the walk goes on.
					if (marker >= 0)
					{
						pivotItem = clearedFields.itemAtIndex(marker);
						items.set(anchor, pivotItem);
					}
				}
				else if (!pivotItem.isEditable())
				{
					colVal = MathUtil.maxInt(colVal, anchor + 1);
					break;
				}
				else if (leader.chainAt(pos).isSpanStop())
				{
					break;
				}
			}
		}

		this.setSpanCol(colVal);
	}

	public int getRowStart()
	{
		return getRow();
	}

	public int getColValue()
	{
		return getOrderValue();
	}
}
