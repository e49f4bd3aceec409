package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.ValidationException;

/**
 * Exception for a cell value that is empty or not accepted.
 */
public class EditorValidationErrorCodes extends ValidationException {

    public EditorValidationErrorCodes(CellException.ErrorCode i) {
        super(i);
    }

    /**
     * These share the ErrorMessages numbering with the other editor error classes, so do not reuse
     * a number.
     */
    public static final CellException.ErrorCode
        ERR_EMPTY_VALUE = new CellException.ErrorCode(ErrorMessages.class, 1073741859),
        ERR_BAD_VALUE   = new CellException.ErrorCode(ErrorMessages.class, 1073741860);
}
