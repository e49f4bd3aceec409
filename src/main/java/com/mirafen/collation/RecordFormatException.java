package com.mirafen.collation;

import java.io.IOException;

/**
 * A record of a binary stream does not have the form its id calls for.
 */
public class RecordFormatException extends IOException {
	private static final long serialVersionUID = 1L;

	public RecordFormatException() {
	}
}
