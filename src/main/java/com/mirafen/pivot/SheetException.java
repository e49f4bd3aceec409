/*
 * Defines five error keys, all looked up through ErrorKeys, and an exception that carries one of
 * them for a refused change to a pivot sheet.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Rejected change to a pivot sheet's place or cells.
 */
public class SheetException extends ModelException {
	private static final long serialVersionUID = 1L;

	public static final CellException.ErrorKey FOREIGN =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000031);

	public static final CellException.ErrorKey LIMIT =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000032);

	public static final CellException.ErrorKey OUT_OF_RANGE =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000033);

	public static final CellException.ErrorKey OVERLAP =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000034);

	public static final CellException.ErrorKey READ_ONLY =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000035);

	/**
	 * The exception holds no state of its own; the caller picks one of the keys above and it goes
	 * unchanged to ModelException.
	 */
	public SheetException(CellException.ErrorKey key) {
		super(key);
	}
}
