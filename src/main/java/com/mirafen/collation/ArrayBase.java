package com.mirafen.collation;

/**
 * A copyable object whose empty copy is made by newCopy (the copy constructor of the subclass).
 */
public class ArrayBase extends AbstractArray {
	public ArrayBase() {
	}

	protected ArrayBase(ArrayBase source, CopyInfo info) {
		super(source, info);
	}

	@Override
	protected final CellArray createCopy(CopyInfo info) {
		return newCopy(info);
	}

	/**
	 * The empty copy of this object.
	 */
	protected CellArray newCopy(CopyInfo info) {
		return super.createCopy(info);
	}
}
