package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.ErrorCodeException;

/**
 * Exception for row, column, range or state errors raised by the editor; the codes below are the
 * values it carries.
 */
public class EditorErrorCodes extends ErrorCodeException {

    public EditorErrorCodes(CellException.ErrorCode i) {
        super(i);
    }

    /**
     * Each code resolves its message through ErrorMessages by number, so the numbers must stay
     * unique across the editor error classes.
     */
    public static final CellException.ErrorCode
        ERR_INVALID_ROW     = new CellException.ErrorCode(ErrorMessages.class, 1073741862),
        ERR_INVALID_COLUMN  = new CellException.ErrorCode(ErrorMessages.class, 1073741863),
        ERR_INVALID_RANGE   = new CellException.ErrorCode(ErrorMessages.class, 1073741861),
        ERR_INVALID_STATE   = new CellException.ErrorCode(ErrorMessages.class, 1073741864);
}
