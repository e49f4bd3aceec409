package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.FormulaException;

/**
 * Exception for formula syntax, reference and name errors.
 */
public class EditorFormulaErrorCodes extends FormulaException {

	public EditorFormulaErrorCodes(CellException.ErrorCode i) {
		super(i);
	}

	/**
	 * Only the syntax code carries the extra short argument (50).
	 */
	public static final CellException.ErrorCode
	  ERR_FORMULA_SYNTAX	= new CellException.ErrorCode(ErrorMessages.class, 1073741833, (short) 50);

	public static final CellException.ErrorCode
	  ERR_FORMULA_REFERENCE	= new CellException.ErrorCode(ErrorMessages.class, 1073741834),
	  ERR_FORMULA_NAME 		= new CellException.ErrorCode(ErrorMessages.class, 1073741854);
}
