/*
 * Exception for a refused pivot range selection, built from an error key such as
 * INVALID_SELECTION, which this class defines.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Rejected pivot range selection.
 */
public class RangeException extends SheetException {
	private static final long serialVersionUID = 1L;

	public static final CellException.ErrorKey INVALID_SELECTION =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000038);

	public RangeException(CellException.ErrorKey key) {
		super(key);
	}
}
