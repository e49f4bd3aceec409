package com.mirafen.collation;

/**
 * A copyable object kept by a pivot sheet with contents of its own.
 */
public class CopyableArray extends AbstractArray {
	public CopyableArray() {
	}

	protected CopyableArray(CopyableArray source, CopyInfo info) {
		super(source, info);
	}

	@Override
	public void copyFrom(CopyableValue source, CopyInfo info) {
		super.copyFrom(source, info);
	}
}
