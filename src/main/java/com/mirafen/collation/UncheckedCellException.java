package com.mirafen.collation;

/**
 * A checked exception carried through code that cannot declare it.
 */
public class UncheckedCellException extends RuntimeException {
	public UncheckedCellException(Exception cause) {
		super(cause);
	}
}
