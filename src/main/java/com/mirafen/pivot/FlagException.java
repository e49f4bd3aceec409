package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Failure of a change to a locked pivot field.
 */
public class FlagException extends PivotException {
	private static final long serialVersionUID = 1L;

	public static final CellException.ErrorKey LOCKED =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000028);

	public FlagException(CellException.ErrorKey key) {
		super(key);
	}
}
