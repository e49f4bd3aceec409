package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.WrappedErrorException;

/**
 * Exception that keeps the underlying cause next to the editor error code.
 */
public class EditorWrappedErrorCodes extends WrappedErrorException {

    /**
     * The cause is passed on to the base class along with the code.
     */
    public EditorWrappedErrorCodes(CellException.ErrorCode i, Throwable e) {
        super(i, e);
    }

    public static final CellException.ErrorCode
        ERR_IO_FAILURE      = new CellException.ErrorCode(ErrorMessages.class, 1073741866),
        ERR_PARSE_FAILURE   = new CellException.ErrorCode(ErrorMessages.class, 1073741867);
}
