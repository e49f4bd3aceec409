package com.mirafen.collation;

/**
 * A value copied in two steps: newInstance makes an empty object of the right kind for the
 * target of the copy, then copy fills it from the source. clone(CopyInfo) of such a value is
 * newInstance followed by copy.
 */
public interface CellArray extends CopyableValue {

	/**
	 * A new, empty object of the same kind as this one, made for the copy described by copyInfo.
	 */
	CellArray newInstance(CopyInfo copyInfo);

	/**
	 * Copies the state of source, an object of the same kind, into this one.
	 */
	void copy(CopyableValue source, CopyInfo copyInfo);
}
