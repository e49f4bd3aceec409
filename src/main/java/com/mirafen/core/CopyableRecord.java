package com.mirafen.core;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;

/**
 * A record of a pivot sheet copied through a copy context: cloneFor makes the empty copy, copyFrom
 * fills it.
 */
public abstract class CopyableRecord extends AbstractArray {
	protected CopyableRecord() {
	}

	/**
	 * The empty copy of the record for the copy context.
	 */
	public abstract CellArray cloneFor(CopyInfo info);

	@Override
	protected CellArray createCopy(CopyInfo info) {
		return cloneFor(info);
	}
}
