package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CellData;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

import java.util.ArrayList;

/**
 * The group of a cache field: the field that owns the group items (the owner cell) and the base
 * field whose items they group (the start cell). Each base item maps to one group item.
 */
public abstract class CellGroup extends FieldGrouping {
	private Cell owner;
	private Cell start;
	private final ArrayList<Cell> cells = new ArrayList<Cell>();
	private int cellIndex = -1;

	protected CellGroup(Cell owner, Cell start) {
		super(start != null ? start : owner);
		this.owner = owner;
		this.start = start;
	}

	public Cell getOwnerCell() {
		return owner;
	}

	public void setOwnerCell(Cell owner) {
		this.owner = owner;
	}

	/**
	 * The base field whose items the group maps, or null when the owner groups its own items.
	 */
	public Cell getStartCell() {
		return start;
	}

	/**
	 * The field that holds the group items.
	 */
	public Cell getEndCell() {
		return owner;
	}

	/**
	 * True for a group at the root of its family: one that groups the base field directly.
	 */
	public boolean isRoot() {
		return start == null || start.getGroup() == null || start.getGroup() == this;
	}

	/**
	 * The empty copy of the group for the copy context.
	 */
	public abstract CellArray cloneFor(CopyInfo info);

	/**
	 * Copies the group state of the source into this group.
	 */
	public void writeTo(CopyableValue source, CopyInfo info) {
		CellGroup other = (CellGroup) source;
		cellIndex = other.cellIndex;
	}

	@Override
	public void copyFrom(CopyableValue source, CopyInfo info) {
		writeTo(source, info);
		super.copyFrom(source, info);
	}

	@Override
	protected CellArray createCopy(CopyInfo info) {
		return cloneFor(info);
	}

	/**
	 * The group item of a value of the base field, made from the value; null when the group makes
	 * none.
	 */
	protected abstract CellValue newCellFrom(com.mirafen.collation.Cell source, CollationSource info);

	protected abstract CellValue getFirstChild(int column);

	protected abstract CellValue getLastChild(int column);

	/**
	 * The number of group items.
	 */
	protected abstract int getChildCount();

	/**
	 * The number of base items the group maps.
	 */
	protected abstract int getColumnCount();

	protected abstract CellValue getChildAt(int index);

	protected abstract CellValue getChildAtOffset(int offset);

	/**
	 * Drops what the group computed.
	 */
	protected abstract void clearState();

	/**
	 * Attaches the fields grouped below this group.
	 */
	protected abstract void expandChildren();

	/**
	 * The group item the value falls in.
	 */
	@Override
	public CellValue lookup(CellData value, CollationSource source) {
		for (int i = 0; i < getChildCount(); i++) {
			CellValue item = getChildAt(i);
			if (item != null && item.getText(source).compare(source, value.toText(source), true) == 0) {
				return item;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Fields of the group
	// ---------------------------------------------------------------------------------------------

	/**
	 * The position of this group's field among the cache's fields.
	 */
	protected int getCellIndex() {
		return cellIndex >= 0 ? cellIndex : (owner != null ? owner.getIndex() : -1);
	}

	/**
	 * Counts the field as one of the group's fields.
	 */
	protected void registerCell(Cell cell) {
		if (cell != null && !cells.contains(cell)) {
			cells.add(cell);
			addMember(cell);
		}
	}

	/**
	 * Makes the field take its items from this group.
	 */
	protected void attachCell(Cell cell) {
		if (cell != null && cell.getGroup() == null) {
			cell.setGroup(this);
		}
	}

	/**
	 * The number of fields of the group.
	 */
	public int getSize() {
		return cells.size();
	}

	public Cell getCell(int i) {
		return cells.get(i);
	}

	/**
	 * Adds a new field to the cache for the given number of group items; it takes part in this
	 * group.
	 */
	public Cell createCell(int count) {
		SheetModel model = owner.getSheet();
		Cell cell = model.newRow(false);
		cell.setText(owner.getName());
		registerCell(cell);
		attachCell(cell);
		return cell;
	}

	/**
	 * Makes the group's items current after the field changed.
	 */
	public void refresh(Cell cell) {
		clearState();
		if (cell != null) {
			cell.refresh();
		}
	}
}
