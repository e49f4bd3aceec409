package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Pivot action given up because its model is gone.
 */
public class ActionException extends PivotException {
	private static final long serialVersionUID = 1L;

	public static final CellException.ErrorKey ABORT =
			new CellException.ErrorKey(ErrorKeys.class, 0x4000003A);

	public ActionException(CellException.ErrorKey key) {
		super(key);
	}
}
