package com.mirafen.collation;

/**
 * A copyable object kept by a pivot sheet with contents of its own: newInstance makes the empty
 * copy, copyFrom fills it. The copy is made once per copy context.
 */
public abstract class CopyableArray implements CellArray {
	public CopyableArray() {
	}

	protected CopyableArray(CopyableArray source, CopyInfo info) {
		if (info != null && source != null) {
			info.register(source, this);
		}
	}

	/**
	 * The empty copy for the copy context.
	 */
	@Override
	public abstract CellArray newInstance(CopyInfo info);

	@Override
	public void copy(CopyableValue source, CopyInfo info) {
		copyFrom(source, info);
	}

	/**
	 * Copies the contents of the source.
	 */
	protected void copyFrom(CopyableValue source, CopyInfo info) {
	}

	@Override
	public CopyableValue clone(CopyInfo info) {
		if (info != null) {
			Object made = info.getCopy(this);
			if (made != null) {
				return (CopyableValue) made;
			}
		}
		CellArray copy = newInstance(info);
		if (info != null) {
			info.register(this, copy);
		}
		copy.copy(this, info);
		return copy;
	}

	/**
	 * Drops the contents.
	 */
	public void clear() {
	}

	public int compare(CopyableValue other, CopyInfo info) {
		return compare(other);
	}

	@Override
	public int compare(CopyableValue other) {
		return other == this ? 0 : 1;
	}

	@Override
	public int compare(CopyableValue other, CollateInfo info) {
		return compare(other);
	}

	@Override
	public boolean equals(CopyableValue other) {
		return compare(other) == 0;
	}

	@Override
	public boolean equals(CopyableValue other, CopyInfo info) {
		return compare(other, info) == 0;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void dispose() {
		clear();
	}
}
