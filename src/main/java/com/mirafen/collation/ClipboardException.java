package com.mirafen.collation;

/**
 * The clipboard does not hold data of the kind asked for, or it could not be read.
 */
public class ClipboardException extends Exception {

	public ClipboardException() {
	}
}
