package com.mirafen.biff;

/**
 * The error codes of cell values in the file format.
 */
public final class ErrorCodes {
	/** The record codes of the error codes 1 (#NULL!) to 7 (#N/A); index 0 is unused. */
	private static final short[] RECORD_CODES = { 0x00, 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A };

	private ErrorCodes() {
	}

	/**
	 * The record code (0x00 #NULL! to 0x2A #N/A) of an error code 1 to 7; other codes give #N/A.
	 */
	public static short toRecordCode(short code) {
		return code >= 1 && code < RECORD_CODES.length ? RECORD_CODES[code] : 0x2A;
	}
}
