package com.mirafen.collation;

/**
 * A copyable state (a format state collected over cells). Subclasses make their copies with
 * copyWithInfo, copy their fields in copyStateFrom and compare in compare(StateObject, CopyInfo),
 * each calling the superclass.
 */
public abstract class StateObject extends AbstractArray {
	protected StateObject() {
	}

	protected StateObject(StateObject source, CopyInfo info) {
		super(source, info);
	}

	/**
	 * The empty copy of this state for the copy described by copyinfo.
	 */
	protected abstract AbstractArray copyWithInfo(CopyInfo copyinfo);

	/**
	 * Copies the fields of source; the base records this state as the copy of source.
	 */
	protected void copyStateFrom(StateObject source, CopyInfo copyinfo) {
		super.copyState(source, copyinfo);
	}

	/**
	 * 0 when both states hold the same values, else non-zero. The base holds no values.
	 */
	public int compare(StateObject that, CopyInfo copyinfo) {
		return that == null ? 1 : 0;
	}

	@Override
	protected final CellArray createCopy(CopyInfo info) {
		return copyWithInfo(info);
	}

	@Override
	protected final void copyState(CopyableValue source, CopyInfo info) {
		copyStateFrom((StateObject) source, info);
	}

	@Override
	public int compare(CopyableValue value, CopyInfo info) {
		return value instanceof StateObject ? compare((StateObject) value, info) : 1;
	}

	@Override
	public int compare(CopyableValue value) {
		return compare(value, (CopyInfo) null);
	}
}
