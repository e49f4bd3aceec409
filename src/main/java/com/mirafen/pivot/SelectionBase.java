package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.EditorCellState;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.BaseValue;
import com.mirafen.collation.CollationException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

import java.util.ArrayList;

/**
 * An area of a pivot sheet that holds fields (entries) and lays them into cells of the sheet: the
 * row and column axes, the page field area and the data area. Keeps the entries in order, the
 * bounds of the area's cells (its region), the single cells of field headers (its ranges) and the
 * label areas (its views) the subclass binds while it prepares. As a handler it takes the fields
 * moved into it.
 */
public abstract class SelectionBase extends BaseValue implements CellHandler {
	/**
	 * A label area of the sheet: its range and the direction its items run in.
	 */
	public static class Area {
		private final Range range;
		private final boolean tall;
		private final int limit;
		private final int rowSpan;
		private final int columnSpan;

		Area(Range range, boolean tall, int limit, int rowSpan, int columnSpan) {
			this.range = range;
			this.tall = tall;
			this.limit = limit;
			this.rowSpan = rowSpan;
			this.columnSpan = columnSpan;
		}

		public Range getRange() {
			return range;
		}

		public Range getRegion() {
			return range;
		}

		/**
		 * True when items run across the columns of the area, one column an item.
		 */
		public boolean isTall() {
			return tall;
		}

		public int getLimit() {
			return limit;
		}

		public int getRowSpan() {
			return rowSpan;
		}

		public int getColumnSpan() {
			return columnSpan;
		}
	}

	private final Worksheet sheet;
	private final int resourceId;
	private final ArrayList<BaseField> entries = new ArrayList<BaseField>();
	private final Region ranges = new Region();
	private final ArrayList<Area> areas = new ArrayList<Area>();
	private final Range region = new Range();

	private final Range block = new Range(-1, -1, -2, -2);

	protected SelectionBase(Worksheet sheet, int resourceId) {
		this.sheet = sheet;
		this.resourceId = resourceId;
		region.setBounds2(-1, -1, -2, -2);
	}

	// ---------------------------------------------------------------------------------------------
	// Copy
	// ---------------------------------------------------------------------------------------------

	/**
	 * The empty area of the copy of the pivot sheet.
	 */
	protected abstract SelectionBase cloneFor(CopyInfo info);

	/**
	 * Copies the entries and bounds of the source area into this one.
	 */
	protected void copyFrom(CopyableValue from, CopyInfo info) {
		SelectionBase other = (SelectionBase) from;
		entries.clear();
		for (BaseField e : other.entries) {
			entries.add(info != null ? (BaseField) e.clone(info) : e);
		}
		region.assignFrom(other.region);
	}

	@Override
	public CopyableValue clone(CopyInfo info) {
		if (info != null) {
			Object made = info.getCopy(this);
			if (made != null) {
				return (CopyableValue) made;
			}
		}
		SelectionBase copy = cloneFor(info);
		if (info != null) {
			info.register(this, copy);
		}
		copy.copyFrom(this, info);
		return copy;
	}

	@Override
	public int compare(CopyableValue other) {
		return other == this ? 0 : 1;
	}

	// ---------------------------------------------------------------------------------------------
	// The sheet
	// ---------------------------------------------------------------------------------------------

	protected Worksheet worksheet() {
		return sheet;
	}

	/**
	 * The sheet the pivot table is laid into.
	 */
	protected Sheet2 sheet() {
		return sheet.getCanvas();
	}

	/**
	 * The message id of the area's name.
	 */
	public int getResourceId() {
		return resourceId;
	}

	/**
	 * A new, empty text.
	 */
	protected StringSink newSink() {
		return new StringSink();
	}

	/**
	 * The kind of the area as the file records it: 1 rows, 2 columns, 4 page fields, 8 data.
	 */
	protected abstract short getKindCode();

	/**
	 * True for the area whose entries are data fields.
	 */
	protected boolean isRangeMode() {
		return false;
	}

	/**
	 * True for the row axis.
	 */
	protected boolean isRowAxis() {
		return getKindCode() == 1;
	}

	// ---------------------------------------------------------------------------------------------
	// Entries
	// ---------------------------------------------------------------------------------------------

	/**
	 * The number of entries.
	 */
	int getCount() {
		return entries.size();
	}

	/**
	 * The entry at the position.
	 */
	protected BaseField rawAt(int index) {
		return index >= 0 && index < entries.size() ? entries.get(index) : null;
	}

	/**
	 * The position of the entry, or -1.
	 */
	protected int indexOfCell(BaseField entry) {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			if (rawAt(i) == entry) {
				return i;
			}
		}
		return -1;
	}

	protected int indexOfCell(FormulaChain entry) {
		return indexOfCell((BaseField) entry);
	}

	/**
	 * Appends the entry. The entry keeps the area it is placed on: a field used by the data area
	 * stays where it is (flagged, see RangeSelection.attachEntry).
	 */
	protected void attachEntry(BaseField entry) throws CollationException, RangeException, CellException {
		if (!entries.contains(entry)) {
			entries.add(entry);
		}
	}

	/**
	 * Moves the entry from the other area (null for none) to the position in this one; a negative
	 * or too large position appends it. Flagged, the entry's changes are applied to the sheet.
	 */
	protected void attachTo(SelectionBase other, BaseField p, int index, boolean flagged)
			throws CollationException, RangeException, CellException {
		if (other != null && other != this) {
			other.detachEntry(p, false);
		}
		entries.remove(p);
		if (index < 0 || index > entries.size()) {
			index = entries.size();
		}
		entries.add(index, p);
		p.setOwnerSelection(this);
		if (flagged) {
			p.applyChanges();
		}
	}

	/**
	 * Takes the entry out of the area.
	 */
	protected void detachEntry(BaseField entry, boolean flagged) throws CollationException, CellException {
		entries.remove(entry);
		if (entry.getOwnerSelection() == this) {
			entry.setOwnerSelection(null);
		}
		if (flagged) {
			entry.applyChanges();
		}
	}

	/**
	 * Drops every entry.
	 */
	protected void clear() {
		entries.clear();
	}

	/**
	 * Drops every entry and the bounds.
	 */
	protected void clearAll() {
		entries.clear();
		ranges.clear();
		areas.clear();
		region.setBounds2(-1, -1, -2, -2);
		block.setBounds2(-1, -1, -2, -2);
	}

	/**
	 * The copy of the area in the copy context, or the area itself outside a copy.
	 */
	protected Object getCell(CopyInfo info) {
		return info != null ? clone(info) : this;
	}

	protected Object getCopy(CopyInfo info) {
		return getCell(info);
	}

	/**
	 * The entry whose label is at the cell, or null.
	 */
	protected BaseField entryAt(int row, int column) {
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Bounds
	// ---------------------------------------------------------------------------------------------

	/**
	 * The bounds of the area's cells.
	 */
	public Range getRegion() {
		return region;
	}

	protected Range region() {
		return region;
	}

	public Range getArea() {
		return region;
	}

	public Range getRange() {
		return region;
	}

	/**
	 * True for an area that holds no field yet: it is drawn as a drop area of a few cells.
	 */
	public boolean isCollapsed() {
		return getCount() == 0;
	}

	/**
	 * The caption an empty area shows.
	 */
	public StringSink getStyle() {
		String text = com.mirafen.resources.pivot.text.PageCache.obtain(sheet.getCollationSource())
				.getText(resourceId);
		return new StringSink(text != null ? text : "");
	}

	/**
	 * The single cells of field headers the area takes.
	 */
	public Region getRanges() {
		return ranges;
	}

	/**
	 * Recomputes the bounds: the base drops the header cells and label areas.
	 */
	protected void prepare() throws CollationException, CellException {
		ranges.clear();
		areas.clear();
	}

	/**
	 * Sets the region to the block from the first row and column of the area (the pivot sheet's
	 * first data row and column) to the bottom right corner.
	 */
	protected void computeCellRange(int top, int left, int bottom, int right) {
		region.setBounds2(top, left, bottom, right);
	}

	/**
	 * Keeps the region inside the bounds of the pivot table.
	 */
	protected void applyRangeBounds(int top, int left, int bottom, int right) {
		if (region.isInvalid()) {
			return;
		}
		int t = Math.max(region.getTop(), top);
		int l = Math.max(region.getLeft(), left);
		int b = Math.min(region.getBottom(), bottom);
		int r = Math.min(region.getRight(), right);
		region.setBounds2(t, l, b, r);
	}

	/**
	 * Moves the region's top left corner, keeping its size.
	 */
	protected void setCellRange(int top, int left) {
		if (region.isInvalid()) {
			return;
		}
		int rows = region.getBottom() - region.getTop();
		int columns = region.getRight() - region.getLeft();
		region.setBounds2(top, left, top + rows, left + columns);
	}

	/**
	 * Sets the bounds of the area's cells.
	 */
	protected void writeCell(int top, int left, int bottom, int right) {
		region.setBounds2(top, left, bottom, right);
	}

	/**
	 * Takes the block of the sheet the area lies in with its header rows or columns (the header
	 * cells of its fields are the ranges, one a field).
	 */
	protected void insertRange(int top, int left, int bottom, int right) {
		if (top <= bottom && left <= right) {
			block.setBounds2(top, left, bottom, right);
		}
	}

	/**
	 * The block set by insertRange, invalid while none is.
	 */
	public Range getBlock() {
		return block;
	}

	/**
	 * Adds the single-cell range of a field header.
	 */
	protected void addCellAt(int row, int column) {
		ranges.addRangeDefault(row, column, row, column);
	}

	/**
	 * Adds a label area; clipped, it is kept inside the region.
	 */
	protected Area addRangeAt(int top, int left, int bottom, int right, boolean clip, int limit,
			int rowSpan, int columnSpan, boolean tall) {
		Range r = new Range();
		r.setBounds2(top, left, bottom, right);
		if (clip && !region.isInvalid()) {
			r.clipTo(r, region);
		}
		Area a = new Area(r, tall, limit, rowSpan, columnSpan);
		areas.add(a);
		return a;
	}

	protected Area bindRange(int top, int left, int bottom, int right, boolean clip, int limit,
			int rowSpan, int columnSpan, boolean tall) {
		return addRangeAt(top, left, bottom, right, clip, limit, rowSpan, columnSpan, tall);
	}

	protected Area bindRange(Range range, boolean clip, int limit, int rowSpan, int columnSpan,
			boolean tall) {
		return addRangeAt(range.getTop(), range.getLeft(), range.getBottom(), range.getRight(), clip,
				limit, rowSpan, columnSpan, tall);
	}

	/**
	 * The label area for the index, or null.
	 */
	protected Area getRangeOrDefault(int index) {
		return index >= 0 && index < areas.size() ? areas.get(index) : null;
	}

	protected Area viewFor(int index) {
		return getRangeOrDefault(index);
	}

	protected int viewCount() {
		return areas.size();
	}

	/**
	 * True when the cell is one of the area's: in a header cell, a label area or the region.
	 */
	protected boolean isCovered(int row, int column) {
		if (ranges.containsCell(row, column)) {
			return true;
		}
		for (int i = viewCount(); --i >= 0;) {
			Area a = viewFor(i);
			if (a != null && a.getRegion().containsCell(row, column)) {
				return true;
			}
		}
		return !region.isInvalid() && region.containsCell(row, column);
	}

	// ---------------------------------------------------------------------------------------------
	// Results
	// ---------------------------------------------------------------------------------------------

	/**
	 * Writes the area's cells into the sheet.
	 */
	protected void computeResults() {
	}

	/**
	 * True when the rectangle may be selected for moving within the area.
	 */
	protected boolean checkSelection(int firstRow, int firstColumn, int lastRow, int lastColumn)
			throws RangeException {
		return region.containsBounds(firstRow, firstColumn, lastRow, lastColumn);
	}

	/**
	 * Takes an edit of one of the area's cells; false when the area does not take it.
	 */
	protected boolean commitEdit(int row, int column, EditorCellState state) {
		return false;
	}

	/**
	 * Adds the conditions the area's cells in the reference are formatted by.
	 */
	protected void gatherConditions(ConditionList list, RangeBase ref) {
	}
}
