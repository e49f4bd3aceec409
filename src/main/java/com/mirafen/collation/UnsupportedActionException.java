package com.mirafen.collation;

/**
 * Thrown by an object that does not support the action asked of it.
 */
public class UnsupportedActionException extends UnsupportedOperationException {
	private static final long serialVersionUID = 1L;

	public UnsupportedActionException() {
	}
}
