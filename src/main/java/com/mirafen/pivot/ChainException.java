/*
 * Signals that a change to a field chain was refused, and names the reason with a message key from
 * the ErrorKeys table.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Rejected change to a field chain.
 */
public class ChainException extends PivotException {
	private static final long serialVersionUID = 1L;

	public static final CellException.ErrorKey cellContainsVal =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000036);

	public ChainException(CellException.ErrorKey key) {
		super(key);
	}
}
