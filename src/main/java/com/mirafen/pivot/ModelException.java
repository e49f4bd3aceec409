/*
 * A pivot exception for a failed change to a pivot field's items; it defines two error keys, but
 * the constructor takes any key.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Failure of a change to a pivot field's items.
 */
public class ModelException extends PivotException {
	private static final long serialVersionUID = 1L;

	public static final CellException.ErrorKey INVALID_ITEM =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000026);

	public static final CellException.ErrorKey TOO_MANY_ITEMS =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000027);

	public ModelException(CellException.ErrorKey key) {
		super(key);
	}
}
