package com.mirafen.pivot;

import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * A pivot field: a field of a pivot sheet made from a field of the cache, with its pivot items.
 * It can stand on the rows, the columns or the page fields, and be the base of data fields.
 */
public abstract class ChainBase extends SheetFormula implements ArrayBase.Cell {
	private boolean autoOption;
	private PivotItem totalRef;
	private PivotItem allItem;
	private Sheet2 headerSheet;
	private int headerRow = -1;
	private int headerColumn = -1;
	private boolean dragToRow = true;
	private boolean dragToColumn = true;
	private boolean dragToPage = true;
	private boolean dragToHide = true;

	protected ChainBase(Worksheet sheet) {
		this(sheet, null);
	}

	protected ChainBase(Worksheet sheet, StringSink name) {
		super(sheet, name);
	}

	// ---------------------------------------------------------------------------------------------
	// Copy
	// ---------------------------------------------------------------------------------------------

	/**
	 * The empty copy of the field for the copy context.
	 */
	public abstract CellArray copy(CopyInfo info);

	@Override
	protected CellArray cloneFor(CopyInfo info) {
		return copy(info);
	}

	// ---------------------------------------------------------------------------------------------
	// Items
	// ---------------------------------------------------------------------------------------------

	protected abstract PivotItem getCell(int index);

	protected abstract int getSize();

	@Override
	public int getItemCount() {
		return getSize();
	}

	@Override
	public PivotItem getItem(int index) {
		return getCell(index);
	}

	/**
	 * The item that stands for the field's total, selected with the field's items.
	 */
	protected ItemRef getTotalRef() {
		if (totalRef == null) {
			totalRef = new PivotItem((FormulaChain) this, new TotalValue(0));
		}
		return totalRef;
	}

	@Override
	public Slot getAllItem() {
		if (allItem == null) {
			allItem = new PivotItem((FormulaChain) this, new TotalValue(-1));
		}
		return allItem;
	}

	@Override
	public SpanItem blankItem() {
		return getAllItem();
	}

	// ---------------------------------------------------------------------------------------------
	// Formats
	// ---------------------------------------------------------------------------------------------

	/**
	 * The number formats of the workbook as the field picks its format from them.
	 */
	@Override
	protected Formats getBounds() {
		return new Formats(getWorksheet().getBook());
	}

	/**
	 * The collation the field's values are formatted with.
	 */
	protected CollationSource getFormatContext() {
		return getWorksheet().getCollationSource();
	}

	protected abstract NumberFormat getFormat(boolean fromInherit);

	protected abstract NumberFormat getDefaultFormat();

	protected abstract boolean usesSharedFormat();

	protected abstract void reloadFormula();

	// ---------------------------------------------------------------------------------------------
	// Options
	// ---------------------------------------------------------------------------------------------

	/**
	 * True for a field used only by data fields, on no axis.
	 */
	protected boolean isStandalone() {
		return getHandler() == null && getWorksheet().usesAsData((FormulaChain) this);
	}

	protected void setAutoOption(boolean value) {
		autoOption = value;
	}

	protected abstract boolean isOpaque();

	protected abstract boolean isStrict();

	protected abstract boolean isLazy();

	protected abstract boolean isCacheable();

	protected abstract boolean isAsync();

	abstract boolean isEnabled();

	abstract void enableCells();

	abstract void disableCells();

	public abstract boolean applyMode(int fMap);

	protected abstract boolean hasRoom();

	protected abstract int indexOfRef(ItemRef target);

	/**
	 * True when the field may be put on the area: the row, column and page areas take it unless it
	 * was kept off them.
	 */
	protected boolean acceptsHandler(Handler owner) {
		if (owner == null) {
			return dragToHide;
		}
		switch (owner.getKind()) {
			case 1:
				return dragToRow;
			case 2:
				return dragToColumn;
			case 3:
				return dragToPage;
			default:
				return true;
		}
	}

	/**
	 * Forgets the field's total and all items, so they are made again.
	 */
	protected void clearCells() {
		totalRef = null;
		allItem = null;
	}

	public void setDragToRow(boolean b) {
		dragToRow = b;
	}

	public void setDragToColumn(boolean b) {
		dragToColumn = b;
	}

	public void setDragToPage(boolean b) {
		dragToPage = b;
	}

	/**
	 * Whether the field may be taken off the pivot table.
	 */
	public void setDragToHide(boolean b) {
		dragToHide = b;
	}

	protected abstract void bindTo(Worksheet sheet);

	protected abstract int countFlagged() throws ModelException;

	protected abstract int countVisibleRows() throws ModelException;

	public abstract ItemRef getRef(int column);

	/**
	 * The name the field was given, or null.
	 */
	public StringSink getRangeOrDefault() {
		return getLabel();
	}

	protected abstract void releaseLinks();

	// ---------------------------------------------------------------------------------------------
	// Axis
	// ---------------------------------------------------------------------------------------------

	/**
	 * The axis the field is placed on, or null.
	 */
	@Override
	public ArrayBase getOwner() {
		CellHandler h = getHandler();
		return h instanceof ArrayBase ? (ArrayBase) h : null;
	}

	@Override
	public void setOwner(ArrayBase owner) {
		setHandler(owner);
	}

	@Override
	public void setOwner(SpillRange owner) {
		setHandler(owner);
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	/**
	 * A pivot field can stand on an axis.
	 */
	@Override
	public boolean isRange() {
		return true;
	}

	@Override
	public boolean showsAllItems() {
		return false;
	}

	/**
	 * Rebuilds the items when the cache field changed.
	 */
	@Override
	public void update() {
		try {
			if (getSize() == 0 || ((FormulaChain) this).needsRecalc()) {
				((FormulaChain) this).recalc();
			}
		}
		catch (ModelException e) {
			// The field keeps the items it had.
		}
	}

	@Override
	public void release() {
		headerSheet = null;
		headerRow = -1;
		headerColumn = -1;
	}

	@Override
	public void setSheetRange(Sheet2 sheet, int top, int left, int bottom, int right, boolean keep) {
		headerSheet = sheet;
		headerRow = top;
		headerColumn = left;
	}

	/**
	 * The sheet cell of the field's header, as a row and column, or null.
	 */
	int[] getHeaderCell() {
		return headerSheet != null ? new int[] { headerRow, headerColumn } : null;
	}

	// ---------------------------------------------------------------------------------------------
	// The field as the page area lays it out
	// ---------------------------------------------------------------------------------------------

	public abstract void setLayout(PivotLayout layout);

	public abstract PivotLayout getLayout();

	/**
	 * Puts the field's value cell on the sheet.
	 */
	public void attachCells(Sheet2 sheet, int top, int left, int bottom, int right, boolean keep) {
		setSheetRange(sheet, top, left, bottom, right, keep);
	}

	/**
	 * The cell the field's value is shown in, as {row, column}, or null.
	 */
	public int[] getAnchor() {
		return getHeaderCell();
	}

	public void releaseAnchor() {
		release();
	}

	/**
	 * True when the field's items are current: they were built and the cache did not change.
	 */
	public boolean isDone() {
		return getItemCount() > 0 && !((FormulaChain) this).needsRefresh();
	}

	@Override
	protected void copyState(CopyableValue source, CopyInfo info) {
		ChainBase other = (ChainBase) source;
		autoOption = other.autoOption;
		dragToRow = other.dragToRow;
		dragToColumn = other.dragToColumn;
		dragToPage = other.dragToPage;
		dragToHide = other.dragToHide;
		super.copyState(source, info);
	}

	/**
	 * The number formats of a workbook: the built-in ones by id, and the ones pivot fields
	 * register.
	 */
	public static final class Formats {
		private static final WeakHashMap<Workbook, ArrayList<NumberFormat>> tables =
				new WeakHashMap<Workbook, ArrayList<NumberFormat>>();
		private final Workbook book;
		private final ArrayList<NumberFormat> registered;

		Formats(Workbook book) {
			this.book = book;
			synchronized (tables) {
				ArrayList<NumberFormat> list = tables.get(book);
				if (list == null) {
					list = new ArrayList<NumberFormat>();
					tables.put(book, list);
				}
				registered = list;
			}
		}

		public NumberFormat getDefaultFormat() {
			return book.getNormalFormat();
		}

		public NumberFormat getFormat(int id) {
			return id == 0 ? book.getNormalFormat() : book.getBuiltinFormat(id);
		}

		/**
		 * Keeps the format for the fields of the workbook; an equal format registered before is
		 * returned instead.
		 */
		public NumberFormat register(NumberFormat format) {
			synchronized (registered) {
				for (NumberFormat f : registered) {
					if (f.equals(format)) {
						return f;
					}
				}
				registered.add(format);
			}
			return format;
		}

		/**
		 * The copy context a format is cloned in for the workbook.
		 */
		public CopyInfo getFormatTable() {
			CopyInfo info = new CopyInfo();
			info.setHolder(book);
			return info;
		}
	}
}
