/*
 * The base exception for failed edits of a pivot table's fields and items. Each instance carries
 * an error key that names the reason, and the class defines eight shared keys for callers to pass
 * in.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Failure of an edit of a pivot table's fields or items; the key names the reason.
 */
public class PivotException extends SyncHandle {
	private static final long serialVersionUID = 1L;

	/**
	 * Each key is built from the ErrorKeys class and a number of its own.
	 */
	public static final CellException.ErrorKey cellsOnly =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000010);

	public static final CellException.ErrorKey tooManyValues =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000011);

	public static final CellException.ErrorKey invalidCell =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000012);

	public static final CellException.ErrorKey noFormulas =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000013);

	public static final CellException.ErrorKey emptyValue =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000014);

	public static final CellException.ErrorKey ITEM_MOVE_DENIED =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000015);

	public static final CellException.ErrorKey MIXED_FIELDS =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000016);

	public static final CellException.ErrorKey REASON_CONFLICT =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000017);

	/**
	 * The key goes straight to SyncHandle, since this class adds no instance state of its own.
	 */
	public PivotException(CellException.ErrorKey key) {
		super(key);
	}
}
