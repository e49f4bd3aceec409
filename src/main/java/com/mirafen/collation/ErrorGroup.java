package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * Base of the exceptions of a part of the program whose messages are listed as constants of the
 * subclass (CellException.Message).
 */
public class ErrorGroup extends CellException {
	public ErrorGroup() {
		super((short) 0);
	}

	public ErrorGroup(CellException.ErrorCode code) {
		super(code);
	}
}
