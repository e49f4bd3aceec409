package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * An operation on the selection was asked for while nothing is selected.
 */
public class NoSelectionException extends ModelException {
	/** error number of an empty selection */
	public static final short NO_SELECTION = 35;

	public NoSelectionException() {
		super(new CellException.ErrorCode((String) null, 0, NO_SELECTION));
	}
}
