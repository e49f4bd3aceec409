package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * An index lies outside the elements of a list.
 */
public class IndexException extends CellException {
	/** error number of an index out of range */
	public static final short ERROR = 9;

	public IndexException() {
		super(ERROR);
	}
}
