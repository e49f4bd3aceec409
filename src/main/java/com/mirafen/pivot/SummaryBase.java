package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;

/**
 * A grouping of a field's values into ranges (buckets): the target field whose values are grouped,
 * the bucket items (the primary items) and, for each item of the target, the bucket it falls in
 * (the secondary items). A second field, when given, supplies the items instead of the target.
 */
public abstract class SummaryBase extends CellGroup {
	private final Cell target;
	private final Cell secondary;

	protected SummaryBase(Cell target, Cell secondary) {
		super(target, secondary);
		this.target = target;
		this.secondary = secondary;
	}

	/**
	 * The field whose values are grouped.
	 */
	protected Cell getTarget() {
		return target;
	}

	/**
	 * The field that supplies the items instead of the target, or null.
	 */
	protected Cell getSecondary() {
		return secondary;
	}

	/**
	 * True when the target holds the buckets itself.
	 */
	protected boolean isPrimary() {
		return secondary == null;
	}

	protected boolean isRowField() {
		return secondary == null;
	}

	protected Cell getRowSource() {
		return target;
	}

	protected Cell getColumnSource() {
		return secondary != null ? secondary : target;
	}

	// ---------------------------------------------------------------------------------------------
	// Items
	// ---------------------------------------------------------------------------------------------

	public abstract void addItem(CellValue item);

	protected abstract void setItem(CellValue item, int i);

	protected abstract void insertItem(CellValue item, int i);

	protected abstract CellValue getItem(int i);

	protected abstract CellValue getSecondaryItem(int i);

	protected abstract int getItemCount();

	protected abstract CellValue getSourceItem(int i);

	protected abstract CellValue getSourceSecondaryItem(int i);

	protected abstract int getSourceItemCount();

	protected abstract void sortItems();

	protected abstract void clearItems();

	protected abstract double computeTotal();

	protected abstract double computeAverage();

	public abstract double getWeight();

	/**
	 * The bucket a value falls in, or null.
	 */
	protected abstract CellValue bucketOf(com.mirafen.collation.Cell value, CollationSource settings);

	/**
	 * Maps each item of the target to its bucket.
	 */
	protected abstract void rebuildBuckets();

	/**
	 * Undoes the grouping of the target.
	 */
	protected abstract void release();

	@Override
	public abstract CellArray newInstance(CopyInfo info);

	@Override
	public CellArray cloneFor(CopyInfo info) {
		return newInstance(info);
	}

	// ---------------------------------------------------------------------------------------------
	// Buckets
	// ---------------------------------------------------------------------------------------------

	public int bucketCount() {
		return getItemCount();
	}

	public CellValue bucketAt(int i) {
		return getItem(i);
	}

	/**
	 * The value of the target's item at the index as a number.
	 */
	protected com.mirafen.collation.Cell getBucket(int index) {
		com.mirafen.collation.Cell v = new com.mirafen.collation.Cell();
		CellValue item = getSourceItem(index);
		if (item != null && item.isNumeric()) {
			v.setNumber(item.getNumber());
		} else {
			v.setType((short) 4);
		}
		return v;
	}

	/**
	 * Makes the bucket items: one below the start, one per step up to the end (which the last one
	 * includes), one above the end.
	 */
	protected void setBucketCount(int sourceCount) {
		clearItems();
		double start = computeAverage();
		double end = computeTotal();
		double step = getWeight();
		int n = step > 0 ? (int) Math.ceil((end - start) / step) : 1;
		if (n < 1) {
			n = 1;
		}
		addItem(new RangeOverlap(start, start, true, false));
		for (int k = 0; k < n; k++) {
			double from = start + k * step;
			double to = k == n - 1 ? end : start + (k + 1) * step;
			addItem(new RangeOverlap(from, to, false, false));
		}
		addItem(new RangeOverlap(end, end, false, true));
		for (int i = 0; i < getItemCount(); i++) {
			getItem(i).setPosition(i);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Group
	// ---------------------------------------------------------------------------------------------

	@Override
	protected CellValue newCellFrom(com.mirafen.collation.Cell source, CollationSource info) {
		com.mirafen.collation.Cell v = new com.mirafen.collation.Cell();
		v.setNumber(source.value);
		return bucketOf(v, info);
	}

	@Override
	protected CellValue getFirstChild(int column) {
		return getItem(column);
	}

	@Override
	protected CellValue getLastChild(int column) {
		return getItem(getItemCount() - 1 - column);
	}

	@Override
	protected int getChildCount() {
		return getItemCount();
	}

	@Override
	protected int getColumnCount() {
		return getSourceItemCount();
	}

	@Override
	protected CellValue getChildAt(int index) {
		return getItem(index);
	}

	@Override
	protected CellValue getChildAtOffset(int offset) {
		return getItem(getItemCount() - 1 - offset);
	}

	@Override
	protected void clearState() {
		rebuildBuckets();
	}

	@Override
	protected void expandChildren() {
		rebuildBuckets();
	}

	/**
	 * The bucket of a value of the target, or null when the value is not a number.
	 */
	public CellValue bucketOf(CellValue value) {
		if (value == null || !value.isNumeric()) {
			return null;
		}
		com.mirafen.collation.Cell v = new com.mirafen.collation.Cell();
		v.setNumber(value.getNumber());
		return bucketOf(v, null);
	}
}
