package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * A grouping of a field's items into named groups chosen by the user: the group field (the end
 * cell) holds the group items, and for each item of the base field (the start cell) the index of
 * its group.
 */
public class ListSummary extends CellGroup {
	private int[] indexes = new int[0];

	public ListSummary(Cell owner, Cell base) {
		super(owner, base);
	}

	@Override
	public CellArray cloneFor(CopyInfo info) {
		return new ListSummary(getOwnerCell(), getStartCell());
	}

	@Override
	public void writeTo(CopyableValue source, CopyInfo info) {
		indexes = ((ListSummary) source).indexes.clone();
		super.writeTo(source, info);
	}

	public int[] getIndexes() {
		return indexes;
	}

	public void setIndexes(int[] indexes) {
		this.indexes = indexes;
	}

	@Override
	protected CellValue newCellFrom(com.mirafen.collation.Cell source, CollationSource info) {
		return null;
	}

	/**
	 * The group item of the base item at the column.
	 */
	@Override
	protected CellValue getFirstChild(int column) {
		return column < indexes.length ? getOwnerCell().cellAt(indexes[column]) : null;
	}

	@Override
	protected CellValue getLastChild(int column) {
		return column < indexes.length ? getFirstChild(indexes.length - 1 - column) : null;
	}

	@Override
	protected int getChildCount() {
		return getOwnerCell().size();
	}

	@Override
	protected int getColumnCount() {
		return getStartCell() != null ? getStartCell().size() : indexes.length;
	}

	@Override
	protected CellValue getChildAt(int index) {
		return getOwnerCell().cellAt(index);
	}

	@Override
	protected CellValue getChildAtOffset(int offset) {
		return getOwnerCell().cellAtOffset(offset);
	}

	@Override
	protected void clearState() {
		indexes = new int[0];
	}

	/**
	 * Makes each group item hold the base items mapped to it.
	 */
	@Override
	protected void expandChildren() {
		Cell base = getStartCell();
		if (base == null) {
			return;
		}
		for (int i = 0; i < indexes.length && i < base.size(); i++) {
			CellValue g = getOwnerCell().cellAt(indexes[i]);
			if (g instanceof CompositeValue) {
				((CompositeValue) g).addPart(base.cellAt(i));
			}
		}
	}
}
