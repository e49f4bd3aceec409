/*
 * Signals that an edit of a pivot area or drawing was refused. The exception carries a message key
 * that says why, such as one of the five declared here, and hands that key to PivotException.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Rejected edit of a pivot area or drawing.
 */
public class EditException extends PivotException {
	private static final long serialVersionUID = 1L;

	/**
	 * Each key looks up its message in the ErrorKeys table under its own id.
	 */
	public static final CellException.ErrorKey INVALID_KIND =
			new CellException.ErrorKey(ErrorKeys.class, 0x4000002C);

	public static final CellException.ErrorKey REASON_EMPTY =
			new CellException.ErrorKey(ErrorKeys.class, 0x4000002D);

	public static final CellException.ErrorKey REASON_LOCKED =
			new CellException.ErrorKey(ErrorKeys.class, 0x4000002E);

	public static final CellException.ErrorKey REASON_NO_ANCHOR =
			new CellException.ErrorKey(ErrorKeys.class, 0x4000002F);

	public static final CellException.ErrorKey REASON_READ_ONLY =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000030);

	public EditException(CellException.ErrorKey key) {
		super(key);
	}
}
