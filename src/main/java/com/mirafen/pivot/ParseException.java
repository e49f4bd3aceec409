package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Syntax error in a calculated item or field formula.
 */
/**
 * A pivot formula or item reference that cannot be read: a reference error of the formula text.
 */
public class ParseException extends com.mirafen.biff.ReferenceException {
	private static final long serialVersionUID = 1L;

	public static final CellException.ErrorKey MESSAGE =
			new CellException.ErrorKey(ErrorKeys.class, 0x4000003B);

	public ParseException(CellException.ErrorKey key) {
		super(key);
	}
}
