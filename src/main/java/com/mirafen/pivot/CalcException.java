/*
 * Defines the pivot exception for a failed summary calculation, and the error key it offers for a
 * calculation cycle.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Failure of a pivot summary calculation.
 */
public class CalcException extends RangeException {
	private static final long serialVersionUID = 1L;

	public static final CellException.ErrorKey CALC_CYCLE =
			new CellException.ErrorKey(ErrorKeys.class, 0x40000037);

	public CalcException(CellException.ErrorKey key) {
		super(key);
	}
}
