package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * Base of the error types that are built from a message key; the plain form carries no key.
 */
public class ErrorBase extends CellException {
	private static final long serialVersionUID = 1L;

	public ErrorBase() {
		super((CellException.ErrorKey) null);
	}

	public ErrorBase(CellException.ErrorKey key) {
		super(key);
	}
}
