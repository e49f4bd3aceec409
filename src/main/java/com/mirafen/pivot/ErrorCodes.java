/*
 * Defines an edit exception type and seven error codes, each built from the ErrorKeys class and
 * its own numeric key, for callers to pass to the constructor.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.CellEditException;

public class ErrorCodes extends CellEditException {
	public ErrorCodes(CellException.ErrorCode code) {
		super(code);
	}
	
	/**
	 * Each constant pairs ErrorKeys with a different key value, and that number is what tells the
	 * codes apart; the values are not consecutive.
	 */
	public static final CellException.ErrorCode errorRange =
			new CellException.ErrorCode(ErrorKeys.class, 1073741851);

	public static final CellException.ErrorCode errorCount =
			new CellException.ErrorCode(ErrorKeys.class, 1073741852);

	public static final CellException.ErrorCode errorValue =
			new CellException.ErrorCode(ErrorKeys.class, 1073741855);

	public static final CellException.ErrorCode errorFormula =
			new CellException.ErrorCode(ErrorKeys.class, 1073741856);

	public static final CellException.ErrorCode errorArgs =
			new CellException.ErrorCode(ErrorKeys.class, 1073741857);

	public static final CellException.ErrorCode errorType =
			new CellException.ErrorCode(ErrorKeys.class, 1073741858);

	public static final CellException.ErrorCode errorState =
			new CellException.ErrorCode(ErrorKeys.class, 1073741859);
}
