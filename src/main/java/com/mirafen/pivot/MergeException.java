/*
 * A pivot exception for a rejected merge of pivot selections, with one error key of its own.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Rejected merge of pivot selections.
 */
public class MergeException extends PivotException {
	private static final long serialVersionUID = 1L;

	public static final CellException.ErrorKey DUPLICATE =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000039);

	public MergeException(CellException.ErrorKey key) {
		super(key);
	}
}
