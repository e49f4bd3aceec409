/*
 * Lays out pivot items as a grid of cell pairs in the rows above the owner sheet's bounds, paints
 * them, and turns edits in those cells into field renames, filter choices or item relabels.
 * layoutItems reserves a cell for each item and sets the table's range, bounds and region.
 * createEntries then attaches each item's chain to the second cell of its pair and records a
 * PivotRange entry covering both cells, which releaseEntries undoes. attachItem, insertItem,
 * detachItem and clearCellStyles release entries before changing anything. The item count is
 * cached in itemCount, and PivotRange instances reach back to the enclosing table for copying and
 * lookups.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.CellRecord;
import com.mirafen.biff.CellStyle2;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.EditorCellState;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.SheetRegionBase;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.StyleRef;

/**
 * Pivot table layout.
 * <p>
 * Keeps one PivotRange entry per item, each covering the label cell and the value cell of that item.
 */
public class PivotTable extends PivotLayout {
	/**
	 * Set by layoutItems; it is null when there is no room above the bounds, and paintItems and
	 * clearCellStyles then do nothing.
	 */
	private PivotLayout.LayoutRegion region = null;
	private StringSink blankStyle;
	/**
	 * Item count as of the last createEntries or setItemCount; releaseEntries and clearCellStyles
	 * skip their work when it is zero.
	 */
	private int itemCount;

	// Stored in a NestedArray so it is copied along with the table.
	private final NestedArray entries = new NestedArray(PivotRange.class);

	/**
	 * One entry per item, spanning its two cells in a single row; index is the item's position,
	 * which is also its slot in entries.
	 */
	protected class PivotRange extends SheetRegionBase {
		private final int index;

		@Override
		public CellArray newInstance(CopyInfo copyinfo) {
			CopyContext ctx =(CopyContext) copyinfo;
			// A copy within the same sheet and book stays on this range's sheet; a cross-sheet or
			// cross-book copy goes to the copy context's target sheet.
			Sheet2 target = (!ctx.isCrossSheet() && ! ctx.isCrossBook())
				? getSheet() : ctx.getTargetSheet();
			return ((PivotTable)PivotTable.this.getCopy(copyinfo)).new PivotRange(target,getFirstRow(),getFirstCol(),getLastRow(),getLastCol(),index);
		}

		public Worksheet getWorksheet() {
			return getOwnerSheet();
		}

		@Override
		public CellRecord copyWith(CopyInfo u) {
			CopyContext ctx =(CopyContext) u;
			// Returns the entry at the same index in the copied table, which depends on copyFrom
			// having copied entries in order.
			return (PivotRange) ((PivotTable)PivotTable.this.getCopy(u)).entries.get(index);
		}

		protected PivotRange(Sheet2 sheet,int ay,int ax,int ay1,int ax1,int index) {
			super(sheet,ay,ax,ay1,ax1, REGION_KIND, 255);
			this.index = index;
		}

		@Override
		public boolean setCellValue(int _r, int _c, EditorCellState arg2, boolean allowUndo) throws CollationException, EditException, PivotException, CellException {
			// Cells outside this entry return false and change nothing.
			if (!covers(_r, _c)) return false;
			if (arg2.hasRangeRef())
				throw new EditException(EditException.REASON_LOCKED);

			// Validate the string to avoid an exception.
			StringSink value = getScratchText();
			Worksheet sheet = getWorksheet();
			arg2.getFormatState().formatInto(value, sheet.getContext());
			// Text that formats to nothing is rejected before any change; the sheet is only marked
			// changed once these checks pass.
			if (value.isEmpty())
				throw new EditException(EditException.REASON_EMPTY);
			FormulaChain chain = (FormulaChain)findItemAt(_r, _c);

			sheet.markChanged();

			// An edit in the first column names the field; an edit in the other column picks a
			// value for it.
			if (_c == getFirstCol()) {
				// Renaming a field.
				int fieldIndex = sheet.findField(value);
				// When no field has that name, the chain takes it, unless it matches the field
				// set's default name, which raises a conflict.
				if (fieldIndex == -1) {
					if (sheet.getFieldSet().getDefaultName().compare(sheet.getContext(), value, true) == 0)
						throw new PivotException(PivotException.REASON_CONFLICT);
					chain.rename(value);
				}
				else {
					// Change the chain links, if necessary.
					int linkIndex = indexOfChain(chain);
					FormulaChain curChain = sheet.getChain(fieldIndex);
					// When the name belongs to another field, that field's chain is moved to this
					// chain's position; naming the field the chain already holds changes nothing.
					if (curChain != chain) {
						moveItem(null, curChain, linkIndex);
					}
				}
			}
			else {
				// Changing the value of a nested field.
				int valueIndex = chain.indexOfRange(value);
				// Text matching one of the chain's values selects that value. Otherwise the blank
				// text clears the entered cell, and any other text relabels the pending item if
				// the sheet allows the rename, failing when there is no pending item.
				if (valueIndex == -1) {
					// If it's not a filter label, see if it's blank or
					// a new item.
					if (value.compare(sheet.getContext(), getBlankStyle(), true) == 0)
						// Clear any entered cell.
						chain.setPendingCell((PivotItem)null);
					else {
						PivotItem pending = chain.getPendingCell();
						if (pending == null)
							throw new EditException(EditException.REASON_NO_ANCHOR);
						if (sheet.canRename(pending.getValue().toString(), value.toString()))
							// Remember which cell to rename.
							pending.setLabel(value);
					}
				}
				else {
					// Apply or undo a filter.
					chain.setPendingIndexValue(valueIndex);
				}
			}
			return true;
		}

		@Override
		public void applyChange(CellRecord.Change arg1) throws com.mirafen.collation.SheetException {
			// Entries cannot be changed this way; every call throws a read-only error.
			throw new com.mirafen.collation.SheetException(EditException.REASON_READ_ONLY);
		}
	}

	PivotTable(Worksheet sheet) {
		super(sheet,1073741891);
	}

	@Override
	protected SelectionBase newCopy(CopyInfo copyinfo) {
		PivotTable _target = new PivotTable((Worksheet)
				getOwnerSheet().getCopy(copyinfo));
		return _target;
	}
	@Override
	protected void copyFrom(CopyableValue source , CopyInfo info) {
				PivotTable _source = (PivotTable) source;
		CopyContext ctx = (CopyContext)info;

		// itemCount and entries are copied before the base state, and the copied entries keep
		// their indexes, which copyWith relies on.
		itemCount = _source.itemCount;
		entries.copy(_source.entries,info);
		super.copyFrom(source,info);
	}

	protected void resetCells() {
		invalidate();

		// Every item is reset; only items that are not done are relinked, and each of those is
		// cast to FormulaChain.
		int i = getItemCount();
		while (--i >= 0) {
			ChainBase item = getItem(i);
			item.resetState();
			if (!item.isDone())
				((FormulaChain)item).relinkCells();
		}
	}

	@Override
	protected void setItemCount(int count) {
		super.setItemCount(count);
		// Keeps the cached count in step with the base class.
		itemCount = count;
	}

	protected StringSink getBlankStyle() {
		// Built once from the style factory and reused for every later call on this table.
		if (blankStyle == null)
			// Reuse the blank string once it's been created.
			blankStyle = new StringSink(StyleFactory.getInstance(getOwnerSheet().getContext()).lookup(1073741884));
		return blankStyle;
	}

	@Override
	protected boolean isAttachable(FormulaChain chain, PivotItem child) {
		// Verify no other cell is anchored here and hidden is allowed.
		PivotItem item = chain.getPendingCell();
		// An item may attach when the chain has nothing pending and the child is visible or hidden
		// items are shown, or when the child is already the chain's pending cell.
		return item == null && (!child.isHidden() || getOwnerSheet().showsHiddenItems()) ||
			item != null && item == child;
	}

	@Override
	protected void layoutItems() throws CollationException, CellException {
		super.layoutItems();
		Worksheet sheet = getOwnerSheet();
		Range rect = sheet.getBounds();
		int widthMax = getColumns();
		int heightMax = getRows();
		boolean layoutV = !isVerticalLayout();

		// With getColumns() of 3 and a top of 10, the grid starts at row 10 - 1 - 3 = 6 and bottom
		// is 8; with getColumns() below 1 it starts at row 8.
		int _r = widthMax >= 1
			? rect.getTop2() - 1 - widthMax
			: rect.getTop2() - 2;
		int _c = rect.getLeft();
		int bottom = rect.getTop2() - 2;
		int right = rect.getRight();

		// Guard against having no room above the bounds.
		if (_r < 0) {
			// A negative start collapses range and bounds onto row -1 and drops the region, so
			// nothing is painted or cleared.
			setRange(-1, _c, -1, right);
			setBounds(-1, _c, -1, right);
			region = null;
			return;
		}

		int count = getItemCount();
		for (int i=0; i < count; i++) {
			int row, col;

			// Each item takes a three-column stride. With layoutV true and getColumns() of 2, item
			// 3 lands at row _r + 1 and column _c + 3, and right grows to cover each item's second
			// cell.
			row = _r + (layoutV ? i % widthMax : i / heightMax);
			col = _c + 3*(layoutV ? i / widthMax : i % heightMax);
			reserveCell(row,col);

			if (right < col + 1)
				right = col + 1;
		}
		// Clamped so the area never runs past column 255.
		if (right > 255)
			right = 255;

		setRange(_r, _c, bottom, right);
		setBounds(_r, _c, bottom, right);
		region = createRegion(getArea(), true, sheet.getBandStyle(), 1, 3, layoutV);
	}

	@Override
	protected LayoutRegion getRegion(int axis) {
		// The one region serves any axis asked for, matching getAxisCount's count of one.
		return region;
	}

	@Override
	protected int getAxisCount() {
		return 1;
	}

	/**
	 * getColumns reads the pending row count and getRows the pending column count; layout, lookup,
	 * painting and clearing all use them as the grid's two extents.
	 */
	private final int getColumns() {
		return getOwnerSheet().getPendingRowCount();
	}

	private final int getRows() {
		return getOwnerSheet().getPendingColCount();
	}

	private final boolean isVerticalLayout() {
		return getOwnerSheet().isVertical();
	}

	protected int getEntryCount() {
		return entries.size();
	}

	protected PivotRange getEntry(int i) {
		return (PivotRange)entries.get(i);
	}

	/**
	 * Moves every entry by the same row and column offsets.
	 */
	protected void updateEntries(int rowOffset, int colOffset) {
		int count = getEntryCount();
		for (int i = 0; i < count; i++) {
			PivotRange range = getEntry(i);
			range.setPosition(rowOffset, colOffset);
		}
	}

	@Override
	protected ChainBase findItemAt(int newR, int newC) {
		// Needs a laid-out region; cells outside its range find no item.
		Range rect = region.getRange();
		if (!rect.contains(newR, newC))
			return null;

		int widthMax = getColumns(), widthCur;
		int heightMax = getRows(), height;
		boolean layoutV = isVerticalLayout();

		int i, count = getItemCount();
		// Linear scan that matches on either cell of an item's pair. Example: vertical with
		// getRows() of 4, item 5 sits at row top + 1 and matches columns left + 3 and left + 4.
		for (i=0; i < count; i++) {
			if (layoutV) {
				widthCur = i / heightMax;
				height = i % heightMax;
			}
			else {
				widthCur = i % widthMax;
				height = i / widthMax;
			}
			if (rect.getTop2() + widthCur == newR &&
					(rect.getLeft() + height * 3 == newC || rect.getLeft() + height * 3 + 1 == newC))
				return getItem(i);
		}
		return null;
	}

	@Override
	protected void attachItem(ChainBase item) throws CollationException, EditException, CellException {
		// Entries are released before the base attach; afterwards the item belongs to this layout
		// with no pending cell.
		releaseEntries();
		super.attachItem(item);

		item.setLayout(this);
		((FormulaChain)item).setPendingCell((PivotItem)null);
	}

	@Override
	protected void insertItem(PivotLayout parent, ChainBase item, int index, boolean insert) throws CollationException, EditException, CellException {
		releaseEntries();
		// Read before the base insert so a chain that had no layout and holds no cells gets
		// recalculated; the base is always told not to insert, and the update runs here only when
		// insert is true.
		PivotLayout oldLayout = item.getLayout();
		super.insertItem(parent, item, index, false);

		FormulaChain chain = (FormulaChain)item;
		chain.setLayout(this);
		if (oldLayout == null && chain.getSize() == 0)
			chain.recalc();
		chain.setPendingCell((PivotItem)null);

		if (insert)
			item.update();

		getOwnerSheet().markChanged();
	}

	@Override
	protected void detachItem(ChainBase item, boolean delete) throws CollationException, CellException {
		releaseEntries();
		// The base is always told not to delete; when delete is true the item is updated here
		// after its layout is cleared.
		super.detachItem(item, false);
		item.setLayout((PivotLayout)null);

		if (delete) {
			item.update();
		}
	}

	@Override
	public short getKind() {
		return 3;
	}

	@Override
	protected boolean containsCell(int cellCol, int icaseEdited) {
		// After the base test passes, the cell must also fall in a range or sit just past it: a
		// range whose second coordinate spans 4 to 5 also matches 6 through the minus-one check.
		boolean row = super.containsCell(cellCol, icaseEdited);
		if (row) {
			// Each range covers a label cell and the cell right after it,
			// so both have to be checked against every range.
			row = false;
			Region toSearch = getRanges();
			int i = toSearch.size();
			while (--i >= 0) {
				Range el = toSearch.rangeAt(i);

				row = el.contains(cellCol, icaseEdited) ||
						el.contains(cellCol, icaseEdited - 1);
				if (row)
					break;
			}
		}
		return row;
	}

	/**
	 * Creates one entry per item.
	 */
	protected void createEntries() throws CollationException, CellException {
		// Existing entries go first; the count is then cached so releaseEntries can skip when none
		// were made.
		Sheet2 fields = getOwnerSheet().getCanvas();
		Region rect = getRanges();
		releaseEntries();

		itemCount = getItemCount();

		// With no items, cell 0,0 of the owner sheet is marked and the loop adds no entries.
		if (itemCount == 0) {
			getOwnerSheet().markCell(0, 0);
		}
		// Ranges are taken in the same index order as the items, so range i must belong to item i;
		// entries are added from the first item to the last.
		for (int i = 0; i < itemCount; i++) {
			Range curRng = rect.rangeAt(i);
			ChainBase chain = getItem(i);
			// The chain is attached only to the second cell, left + 1, while the entry spans both
			// cells; rect must hold at least itemCount ranges.
			chain.attachCells(fields, curRng.getTop2(),  curRng.getLeft() + 1, curRng.getTop2(), curRng.getLeft() + 1, false);

			PivotRange range = new PivotRange(fields,curRng.getTop2(), curRng.getLeft(), curRng.getTop2(), curRng.getLeft() + 1,i);
			range.setRange(fields,false);
			entries.add((Object) range);
		}
	}

	/**
	 * Releases the entries created by createEntries.
	 */
	protected void releaseEntries() throws CollationException, CellException {
		// Skips when no entries were made; when the canvas is missing or locked, anchors and
		// entries are kept as they are.
		if (itemCount == 0)
			return;

		Sheet2 fields = getOwnerSheet().getCanvas();
		if (fields != null && !fields.isLocked()) {
			int i = getItemCount();
			while (--i >= 0) {
				ChainBase chain = getItem(i);
				// Only items still anchored release the anchor and clear their active entry's
				// range; entries.clear() then drops every entry.
				if (chain.getAnchor() != null){
					chain.releaseAnchor();

					PivotRange entry = getEntry(i);
					if (entry != null && entry.isActive())
						entry.clearRange(fields,false);
				}
			}
			entries.clear();
		}
	}

	// draw the cells...
	@Override
	protected void paintItems() {
		int itemCount = getItemCount();
		if (itemCount > 0 && region != null)    {
			StyleResolver resolver = getOwnerSheet().getStyleResolver();
			Sheet2 cells = getOutputSheet();
			Range endp = region.getRange();
			boolean layoutV = isVerticalLayout();
			int widthMax = getColumns(), widthCur;
			int heightMax = getRows(), height;
			int rowCur, colCur;

			// Item i's position is worked out as in findItemAt; the first cell gets the chain's
			// value and the second its label text.
			for (int i = 0; i < itemCount; i++) {
				if (layoutV) {
					widthCur = i / heightMax;
					height = i % heightMax;
					rowCur = endp.getTop2() + widthCur;
					colCur = endp.getLeft() + height * 3;
				}
				else {
					widthCur = i % widthMax;
					height = i / widthMax;
					rowCur = endp.getTop2() + widthCur;
					colCur = endp.getLeft() + height * 3;
				}
				FormulaChain chain = (FormulaChain)getItem(i);

				// Paint the value first.
				if (colCur <= 255) {
					CellStyle2 style = resolver.resolve(rowCur, colCur, chain);
					cells.setCellValue(rowCur, colCur, chain.getRangeOrDefault(), style, false);
				}
				if (colCur < 255) {
					boolean asUnderscores = false;
					StyleRef styleRef = null;
					StringSink text = getScratchText();

					if (chain.getPendingCell() == null) {
						// This is a blank cell.
						if (chain.isAnyItemHidden() && !getOwnerSheet().showsHiddenItems())
							text.setFill(getOwnerSheet().getFillText());
						else {
							text.set(getBlankStyle());
						}
					}
					else {
						// With a pending item its value is shown; label-field items also get
						// alignment 1 through a cloned style, plus style ref 14 when the field is
						// a LabelStyle.
						PivotItem cur = chain.getPendingCell();
						text.set(cur.getValue());
						asUnderscores = cur.getField().isLabelField();

						// Determine any styles to add.
						if (asUnderscores && cur.getField() instanceof LabelStyle)
							styleRef = getStyles().getStyleRef(14);
					}
					// Paint label.
					CellStyle2 style = resolver.resolveWithStyle(rowCur, colCur + 1, chain, styleRef);
					if (asUnderscores) {
						// Clone the style and set its alignment.
						CellStyle2 format2 = (CellStyle2)style.clone(getStyles().getFactory());
						format2.setAlignment((short)1);
						style = getStyles().intern(format2);
					}
					cells.setCellValue(rowCur, colCur + 1, text, style, false);
				}
			}
		}
	}

	protected void clearCellStyles() throws CollationException, CellException {
		if (itemCount == 0)
			return;
		if (region == null)
			return;

		// Entries are released first; then each item's two cells are cleared with mode 7.
		releaseEntries();
		Range endp = region.getRange();
		Sheet2 cells = getOwnerSheet().getCanvas();
		boolean layoutV = isVerticalLayout();
		int widthMax = getColumns(), widthCur;
		int heightMax = getRows(), height;

		for (int i = 0; i < itemCount; i++) {
			if (layoutV) {
				widthCur = i / heightMax;
				height = i % heightMax;
			} else {
				widthCur = i % widthMax;
				height = i / widthMax;
			}
			// A failed clear on one item is ignored so the rest are still cleared.
			try {
				cells.clearCells(
					endp.getTop2() + widthCur,
					endp.getLeft() + height * 3,
					endp.getTop2() + widthCur,
					endp.getLeft() + height * 3 + 1,
					(short)7);
			} catch (CellException e) {
			}
		}
	}

	@Override
	protected boolean overlapsRect(int rowStart, int bottom, int colStart, int right) {
		// This layout never reports overlap with a rectangle, and handleClick never takes a click.
		return false;
	}

	@Override
	protected boolean handleClick(int _r, int _c, EditorCellState selState) {
		return false;
	}

	protected boolean validateSelection(ChainNode.Builder items, PivotItem.Array cells) {
		// Items in other layouts are skipped; an item here may have at most one visible, unsorted
		// root, and it must be the entry at the same index in cells, otherwise false.
		for (int i = 0; i < items.size(); i++) {
			FormulaChain item = (FormulaChain)items.get(i);
			if (item.getLayout() == this) {
				PivotItem cell = null;
				// Find the root for this item.
				for (int j = 0; j < item.getSize(); j++) {
					PivotItem cur = item.getCell(j);
					if (cur.isRoot() && !cur.isHidden() && !cur.isSorted()) {
						if (cell != null || cur != cells.get(i))
							return false;
						cell = cur;
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void collectDrawables(ConditionList list, RangeBase eventFrame) {
		if (!eventFrame.overlaps(getArea()))
			// Range event is outside of bounds.
			return;

		Region rect = getRanges();
		int count2 = rect.size();
		// A range wholly inside the frame adds the item's own condition; a frame holding the
		// second cell adds a filter condition on the chain with its pending item, if any, so one
		// range can add both.
		for (int i=0; i < count2; i++) {
			Range cur = rect.rangeAt(i);
			if (eventFrame.containsRange(cur))
				list.add(CellCondition.forItem(getOwnerSheet(), getItem(i)));
			if (eventFrame.containsCell(cur.getTop2(), cur.getLeft() + 1)) {
				FormulaChain chain = (FormulaChain)getItem(i);
				PivotItem item = chain.getPendingCell();

				CellCondition c3d = CellCondition.create(getOwnerSheet(), false, false, false);
				PivotItemFilter filter = new PivotItemFilter(c3d, chain, true);
				if (item != null)
					filter.addItem(item);
				// Assign a filter to the table field.
				c3d.addFilter(filter);
				list.add(c3d);
			}
		}
	}

	/**
	 * Only CellException is swallowed, so callers get no sign that the attach failed.
	 */
	public void attachQuietly(ChainBase item) {
		// Swallows the exception so callers need not declare it.
		try {
			attachItem(item);
		} catch (CellException e) {
		}
	}

}
