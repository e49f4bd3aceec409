/*
 * A pivot exception that carries an error key; the three keys here each pair ErrorKeys with a
 * message code for a rejected setting.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Rejected setting of a pivot field: restricted, not empty or without flags.
 */
public class ValidationException extends PivotException {
	private static final long serialVersionUID = 1L;

	public static final CellException.ErrorKey NOT_EMPTY =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000029);

	public static final CellException.ErrorKey NO_FLAGS =
			new CellException.ErrorKey(ErrorKeys.class, 0x4000002A);

	public static final CellException.ErrorKey RESTRICTED =
			new CellException.ErrorKey(ErrorKeys.class, 0x4000002B);

	/**
	 * The key goes straight to the PivotException constructor.
	 */
	public ValidationException(CellException.ErrorKey key) {
		super(key);
	}
}
