package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollateInfo;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

/**
 * A cell of a sheet: its value and its style. A row (CellRow) keeps its cells by column, so a
 * plain cell does not know its position; formula cells (made by the recalc engine) keep theirs
 * and add the formula.
 * <p>
 * {@link #type} uses the value kinds of collation.Cell: 0 empty, 1 number, 2 text, 3 boolean, 4
 * error. Numbers, booleans (0 or 1) and error codes are kept in {@link #number}, text in
 * {@link #text}.
 */
public class Cell extends AbstractArray
{
	public static final byte EMPTY = 0;
	public static final byte NUMBER = 1;
	public static final byte TEXT = 2;
	public static final byte BOOLEAN = 3;
	public static final byte ERROR = 4;

	/** flag bits of {@link #flags} */
	static final int MARKED = 0x01;
	static final int KEPT = 0x02;
	static final int PINNED = 0x04;
	static final int SHARED = 0x08;
	static final int CHANGED = 0x10;
	static final int DIRTY = 0x20;
	static final int PENDING = 0x40;
	static final int COMMENT = 0x80;

	/**
	 * Makes the cells of a sheet. The sheet's default factory makes plain cells; the recalc
	 * engine's factory makes cells it can evaluate. A cell a factory does not accept is replaced
	 * when the sheet asks for a cell of that factory.
	 */
	public static class CellFactory
	{
		public CellFactory()
		{
		}

		/**
		 * A new cell for the given sheet position.
		 */
		protected Cell create(Sheet2 sheet, CellStyle2 style, int row, int col)
		{
			return new Cell(sheet, style);
		}

		/**
		 * True when the cell is of the kind this factory makes.
		 */
		protected boolean accept(Cell cell)
		{
			return cell.getClass() == Cell.class;
		}

		public final boolean matches(Cell cell)
		{
			return accept(cell);
		}
	}

	/**
	 * The factory of the recalc engine: it says which cells it accepts and makes the new ones.
	 */
	public static abstract class Callbacks extends CellFactory
	{
		public Callbacks()
		{
		}

		@Override
		protected abstract Cell create(Sheet2 sheet, CellStyle2 style, int row, int col);

		@Override
		protected abstract boolean accept(Cell cell);
	}

	/** the sheet the cell belongs to */
	public Sheet2 book;
	/** the workbook of the sheet */
	public Workbook workbook;
	public CellStyle2 style;

	public byte type;
	/** number, boolean (0 or 1) or error code */
	public double number;
	/** the text of a text value */
	public StringSink text;
	/** the character formats of a rich text value, or null */
	com.mirafen.textlayout.FormatRecordArray formats;

	/** style flags kept with the value (formula cells: 8192 or 12288) */
	public short styleFlags;
	/** index of the style in the workbook's style table, 0xFFFF when not taken from the table */
	int styleIndex = 0xFFFF;
	/** the number format index a parsed value asked for, -1 for none */
	int formatIndex = -1;

	int flags;
	/** version the sheet's change stamp gave the cell when it was last made or changed */
	int version;
	/** number of places (sheets, undo states) the cell is shared by */
	int useCount = 1;
	/** change id of the workbook's change stamp */
	int changeId;
	/** generation of the last change, for recalculation */
	int changeGen;
	/** evaluation generation the cell was last seen in */
	int stamp;
	/** recalc priority (the recalc driver's bucket) */
	int priority;
	/** recalc level, 2 and up need a recalculation */
	int recalcLevel;

	public Cell(Sheet2 book, CellStyle2 style)
	{
		this.book = book;
		this.workbook = book != null ? book.workbook : null;
		this.style = style;
	}

	protected Cell(Cell source, CopyInfo info)
	{
		super(source, info);
		this.book = source.book;
		this.workbook = source.workbook;
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new Cell(this, info);
	}

	/**
	 * Copies value and style of the source cell. A copy into another workbook takes the style
	 * over into the target workbook's style table.
	 */
	@Override
	public void copy(CopyableValue source, CopyInfo info)
	{
		Cell other = (Cell) source;
		super.copy(source, info);
		if (info instanceof CopyContext)
		{
			CopyContext context = (CopyContext) info;
			copyContents(other, context);
		}
		else
		{
			copyValue(other);
			this.style = other.style;
		}
	}

	/**
	 * Copies the value, text formats and style of the cell into this one for the given copy.
	 */
	protected void copyContents(Cell cell, CopyContext context)
	{
		copyValue(cell);
		CellStyle2 source = cell.style;
		Workbook target = context != null ? context.getTargetRange() : null;
		if (source != null && target != null && target != context.getSourceRange())
			this.style = target.internStyle((CellStyle2) source.clone(context));
		else
			this.style = source;
		if (context != null && context.getTargetCell() != null)
		{
			this.book = context.getTargetCell();
			this.workbook = book.workbook;
		}
	}

	/**
	 * Copies this cell into the given one and returns it.
	 */
	protected Cell copyInto(Cell cell, CopyInfo destination)
	{
		cell.copy(this, destination);
		return cell;
	}

	private void copyValue(Cell cell)
	{
		this.type = cell.type;
		this.number = cell.number;
		this.text = cell.text != null ? new StringSink(cell.text) : null;
		this.formats = cell.formats;
		this.styleFlags = cell.styleFlags;
		this.styleIndex = cell.styleIndex;
		this.formatIndex = cell.formatIndex;
	}

	/**
	 * Takes the value of a computed value over.
	 */
	public void assignFrom(com.mirafen.collation.Cell source)
	{
		if (source.isNumber())
			setNumber(source.value);
		else if (source.isText())
			setText(source.getText());
		else if (source.isBoolean())
			setBoolean(source.value != 0);
		else if (source.isError())
			setError((int) source.value);
		else
			clear();
	}

	// ------------------------------------------------------------------ kinds

	public int getTypeCode()
	{
		return type;
	}

	/**
	 * The kind of cell beside its value kind: 0 plain, 1 formula.
	 */
	public int getSubtype()
	{
		return hasFormula() ? 1 : 0;
	}

	/** no value and no formula */
	@Override
	public boolean isEmpty()
	{
		return type == EMPTY && !hasFormula();
	}

	/**
	 * Whether the cell holds a value. The name is the one the first-commit callers use (the range
	 * copier and the fill walker drop or skip cells by it): a cell with a value is "blank" for a
	 * style pass, which leaves its value alone; an empty cell is not.
	 */
	public boolean isBlank()
	{
		return type != EMPTY;
	}

	public boolean hasValue()
	{
		return type != EMPTY;
	}

	public boolean isValue()
	{
		return type != EMPTY;
	}

	/** a value or a formula */
	public boolean hasContent()
	{
		return type != EMPTY || hasFormula();
	}

	public boolean isNumber()
	{
		return type == NUMBER;
	}

	public boolean isNumeric()
	{
		return type == NUMBER;
	}

	public boolean isText()
	{
		return type == TEXT;
	}

	public boolean isString()
	{
		return type == TEXT;
	}

	public boolean isBoolean()
	{
		return type == BOOLEAN;
	}

	public boolean isLogical()
	{
		return type == BOOLEAN;
	}

	public boolean isError()
	{
		return type == ERROR;
	}

	public short getErrorCode()
	{
		return (short) number;
	}

	public short getError()
	{
		return (short) number;
	}

	public double getNumber()
	{
		return number;
	}

	public boolean getBoolean()
	{
		return number != 0;
	}

	/**
	 * The value as an object: a Double, a String, a Boolean, the error code as a Short, or null.
	 */
	public Object getValue()
	{
		switch (type)
		{
			case NUMBER:
				return Double.valueOf(number);
			case TEXT:
				return text != null ? text.toString() : "";
			case BOOLEAN:
				return Boolean.valueOf(number != 0);
			case ERROR:
				return Short.valueOf((short) number);
			default:
				return null;
		}
	}

	public String getText()
	{
		return type == TEXT && text != null ? text.toString() : null;
	}

	/**
	 * Compares the values: kinds order first (empty, number, text, boolean, error), then the
	 * values; text compares without case.
	 */
	public int compare(Cell other, CollateInfo info)
	{
		if (type != other.type)
			return type < other.type ? -1 : 1;
		switch (type)
		{
			case TEXT:
				return String.CASE_INSENSITIVE_ORDER.compare(getText(), other.getText());
			case EMPTY:
				return 0;
			default:
				return Double.compare(number, other.number);
		}
	}

	/**
	 * Compares the value of the cell with a value, as conditional formats compare: negative,
	 * zero or positive.
	 */
	public int compareWith(com.mirafen.collation.Cell value)
	{
		int kind = value.type;
		if (type != kind)
			return type < kind ? -1 : 1;
		switch (type)
		{
			case TEXT:
				return String.CASE_INSENSITIVE_ORDER.compare(getText(), value.getText());
			case EMPTY:
				return 0;
			default:
				return Double.compare(number, value.value);
		}
	}

	// ------------------------------------------------------------------ writing

	public void setNumber(double value)
	{
		type = NUMBER;
		number = value;
		formats = null;
		touch();
	}

	public void setBoolean(boolean value)
	{
		type = BOOLEAN;
		number = value ? 1 : 0;
		formats = null;
		touch();
	}

	public void setError(byte code)
	{
		setError((int) code);
	}

	public void setError(short code)
	{
		setError((int) code);
	}

	public void setError(int code)
	{
		type = ERROR;
		number = code;
		formats = null;
		touch();
	}

	public void setText(String value)
	{
		if (value == null)
		{
			clear();
			return;
		}
		if (text == null)
			text = new StringSink(value);
		else
			text.setText(value);
		type = TEXT;
		formats = null;
		touch();
	}

	public void setText(StringSink value)
	{
		setText(value != null ? value.toString() : null);
	}

	/**
	 * Makes the cell a text cell with room for the given number of characters, which the caller
	 * fills in.
	 */
	public StringSink reserveText(int length)
	{
		if (text == null)
			text = new StringSink(length);
		else
			text.clear();
		text.ensureCapacity(length);
		type = TEXT;
		formats = null;
		touch();
		return text;
	}

	/**
	 * Removes the value; the style stays.
	 */
	public void clear()
	{
		type = EMPTY;
		number = 0;
		if (text != null)
			text.clear();
		formats = null;
		touch();
	}

	/**
	 * Clears the cell's contents (its value, text and text runs); the style stays.
	 */
	public void clearFormat()
	{
		clear();
		formatIndex = -1;
		styleIndex = 0xFFFF;
	}

	private void touch()
	{
		flags |= CHANGED;
	}

	// ------------------------------------------------------------------ style

	public CellStyle2 getStyle()
	{
		return style;
	}

	public CellStyle2 getFormat()
	{
		return style;
	}

	/**
	 * The style a cell replacing this one takes over.
	 */
	public CellStyle2 getStyleRef()
	{
		return style;
	}

	public void setStyle(CellStyle2 style)
	{
		this.style = style;
	}

	/** true when the cell has a style other than the workbook's default cell style */
	public boolean hasStyle()
	{
		return style != null && (workbook == null || style != workbook.getCellsAnchor());
	}

	public boolean isStyled()
	{
		return hasStyle();
	}

	/** true when the cell's style carries a number format of its own */
	public boolean isFormatted()
	{
		return hasStyle() || formatIndex >= 0;
	}

	public boolean isLocked()
	{
		return style == null || style.isLocked();
	}

	public void setStyleIndex(int index)
	{
		this.styleIndex = index;
	}

	public void setFormatIndex(int index)
	{
		this.formatIndex = index;
	}

	public com.mirafen.textlayout.FormatRecordArray getFormats()
	{
		return formats;
	}

	public void setFormats(com.mirafen.textlayout.FormatRecordArray formats)
	{
		this.formats = formats;
	}

	// ------------------------------------------------------------------ formula

	/** whether the cell holds a formula (formula cells give it with getFormula) */
	public boolean hasFormula()
	{
		return getFormula() != null;
	}

	public boolean isFormula()
	{
		return hasFormula();
	}

	public boolean isArrayFormula()
	{
		return false;
	}

	/**
	 * The block of the array formula the cell belongs to, or null; formula cells that hold one
	 * give it.
	 */
	public Range getArrayRange()
	{
		return null;
	}

	/** true for a cell holding a SUBTOTAL formula */
	public boolean isSubtotal()
	{
		return false;
	}

	public Formula getFormula()
	{
		return null;
	}

	/**
	 * Sets the formula of a formula cell; a plain cell holds none.
	 */
	public void setFormula(Formula formula)
	{
		throw new IllegalStateException("a plain cell holds no formula");
	}

	/** true when the formula must be evaluated again */
	public boolean isDirty()
	{
		return (flags & DIRTY) != 0;
	}

	public void markDirty(boolean dirty, boolean rename)
	{
		if (dirty)
			flags |= DIRTY;
		else
			flags &= ~DIRTY;
	}

	public boolean needsRecalc()
	{
		return false;
	}

	public int getRecalcLevel()
	{
		return recalcLevel;
	}

	/** a cell the recalc engine made and can evaluate */
	public boolean isValid()
	{
		return hasFormula();
	}

	/** a value that does not come from a formula */
	public boolean isConstant()
	{
		return !hasFormula();
	}

	public boolean isChanged()
	{
		return (flags & CHANGED) != 0;
	}

	public boolean isPending()
	{
		return (flags & PENDING) != 0;
	}

	// ------------------------------------------------------------------ position

	/** the row of a cell that knows its position, else -1 */
	public int getRow()
	{
		return -1;
	}

	/** the column of a cell that knows its position, else -1 */
	public int getColumn()
	{
		return -1;
	}

	public int getCol()
	{
		return getColumn();
	}

	/**
	 * Tells the cell its position; only cells that keep it (formula cells) store it.
	 */
	public void setPosition(int row, int col)
	{
	}

	// ------------------------------------------------------------------ bookkeeping

	public void stamp(int stamp)
	{
		this.stamp = stamp;
	}

	public int getStamp()
	{
		return stamp;
	}

	public void setStamp(int stamp)
	{
		this.stamp = stamp;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	/** the evaluation stamp under the recalc driver's name (= setStamp) */
	public void setGen(int gen)
	{
		this.stamp = gen;
	}

	/** the priority under the recalc driver's name (= setPriority: 65535 never evaluated) */
	public void setFlag(int flag)
	{
		this.priority = flag;
	}

	public int getChangeGen()
	{
		return changeGen;
	}

	public void setChangeId(int id)
	{
		this.changeId = id;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public int getUseCount()
	{
		return useCount;
	}

	/** shared by more than one place, so it must not be changed in place */
	public boolean isShared()
	{
		return useCount > 1 || (flags & SHARED) != 0;
	}

	public boolean isMarked()
	{
		return (flags & MARKED) != 0;
	}

	public void setMarked(boolean marked)
	{
		setFlagBit(MARKED, marked);
	}

	public boolean isKept()
	{
		return (flags & KEPT) != 0;
	}

	public void setKept(boolean kept)
	{
		setFlagBit(KEPT, kept);
	}

	/** held by a view, so a fresh cell takes its slot when the cell is replaced */
	public boolean isPinned()
	{
		return (flags & PINNED) != 0;
	}

	private void setFlagBit(int bit, boolean on)
	{
		if (on)
			flags |= bit;
		else
			flags &= ~bit;
	}

	// ------------------------------------------------------------------ merged cells and comments

	/** true when the cell lies in a merged area of its sheet */
	public boolean isMerged()
	{
		return style != null && style.merged;
	}

	/**
	 * True when the cell is the top left cell of its merged area; a cell that does not know its
	 * position is taken as the anchor.
	 */
	public boolean isMergeAnchor()
	{
		Range bounds = getMergeBounds();
		return bounds == null || getRow() < 0 || bounds.getTop2() == getRow() && bounds.getLeft() == getColumn();
	}

	/**
	 * The merged area the cell lies in, or null.
	 */
	public Range getMergeBounds()
	{
		if (book == null || getRow() < 0 || !isMerged())
			return null;
		return book.getRectAt(getRow(), getColumn());
	}

	/**
	 * True when a comment (note) is attached to the cell.
	 */
	public boolean hasComment()
	{
		if ((flags & COMMENT) != 0)
			return true;
		if (book == null || getRow() < 0)
			return false;
		String note = book.getCellNote(getRow(), getColumn());
		return note != null && note.length() != 0;
	}

	/**
	 * Takes over the value an editor holds: number, text, boolean, error or nothing.
	 */
	public void applyState(EditorCellState state)
	{
		com.mirafen.collation.Cell value = state.getFormatState();
		if (value == null)
			return;
		switch (value.type)
		{
			case NUMBER:
				setNumber(value.value);
				break;
			case TEXT:
				setText(value.getText());
				break;
			case BOOLEAN:
				setBoolean(value.value != 0);
				break;
			case ERROR:
				setError((int) value.value);
				break;
			default:
				clear();
				break;
		}
	}
}
