package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * A print run failed: there is no printer, the sheet has nothing to print, or the printer job
 * reported an error.
 */
public class PrintFailure extends CellException {

	/** the error number of a sheet with no print area (nothing to print) */
	public static final short NO_PRINT_AREA = 71;

	/** the error number of a failure of the printer or the printer job */
	public static final short PRINTER_ERROR = 72;

	public PrintFailure() {
		super(PRINTER_ERROR);
	}

	public PrintFailure(short error) {
		super(error);
	}

	public PrintFailure(Exception cause) {
		super(PRINTER_ERROR, cause);
	}

	public PrintFailure(Throwable cause) {
		super(PRINTER_ERROR, cause != null ? cause.getMessage() : null,
			cause instanceof Exception ? (Exception) cause : null);
		if (!(cause instanceof Exception) && cause != null)
			initCause(cause);
	}
}
