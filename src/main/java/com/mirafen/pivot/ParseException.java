package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Syntax error in a calculated item or field formula.
 */
public class ParseException extends PivotException {
	private static final long serialVersionUID = 1L;

	public static final CellException.ErrorKey MESSAGE =
			new CellException.ErrorKey(ErrorKeys.class, 0x4000003B);

	public ParseException(CellException.ErrorKey key) {
		super(key);
	}
}
