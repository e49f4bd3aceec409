package com.mirafen.collation;

/**
 * Indexed table of shared objects of a workbook (fonts, number formats, styles, sheet parts):
 * entries are found by index, equal entries are shared through intern, and cached entries can be
 * released so that they are loaded again when next needed.
 *
 * Releasing goes in two steps: markFrom (or beginMark) marks the entries from an index on (an
 * entry stored again with put is no longer marked), and releaseFrom empties the slots of the
 * entries still marked. Slots keep their indexes.
 */
public class ObjectTable extends NestedArray {

	/**
	 * The backing array, the same one as elements.
	 */
	public Object[] entries;

	private boolean[] marks = new boolean[0];

	public ObjectTable(Class type) {
		super(type);
	}

	public ObjectTable(Class type, int capacity) {
		super(type, capacity);
	}

	@Override
	protected void setBuckets(Object[] buckets) {
		super.setBuckets(buckets);
		entries = buckets;
	}

	/**
	 * This table, for callers that reach the entries through it.
	 */
	public ObjectTable getFormatTable() {
		return this;
	}

	/**
	 * Marks every entry from index first on for release.
	 */
	public void markFrom(int first) {
		int size = size();
		if (marks.length < size) {
			boolean[] grown = new boolean[size];
			System.arraycopy(marks, 0, grown, 0, marks.length);
			marks = grown;
		}
		for (int i = Math.max(0, first); i < size; i++)
			marks[i] = get(i) != null;
	}

	/**
	 * Starts a mark phase: every entry is marked.
	 */
	public void beginMark() {
		markFrom(0);
	}

	private void keep(int index) {
		if (index >= 0 && index < marks.length)
			marks[index] = false;
	}

	/**
	 * Whether any entry from index first on is marked for release.
	 */
	public boolean hasFrom(int first) {
		for (int i = Math.max(0, first), n = Math.min(marks.length, size()); i < n; i++)
			if (marks[i])
				return true;
		return false;
	}

	/**
	 * Empties the slots of the marked entries from index first on and takes their marks off.
	 */
	public void releaseFrom(int first) {
		for (int i = Math.max(0, first), n = Math.min(marks.length, size()); i < n; i++)
			if (marks[i]) {
				set(i, null);
				marks[i] = false;
			}
	}

	/**
	 * Stores entry at index, growing the table when index is past its end.
	 */
	@Override
	public void put(int index, Object entry) {
		super.put(index, entry);
		keep(index);
	}

	@Override
	public void clear() {
		super.clear();
		marks = new boolean[0];
	}
}
