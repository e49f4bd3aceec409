package com.mirafen.collation;

/**
 * Failure of an operation run inside an undo scope.
 */
public class OperationException extends Exception {
	private static final long serialVersionUID = 1L;

	public OperationException() {
	}
}
