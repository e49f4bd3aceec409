package com.mirafen.core;

import com.mirafen.CellException;

/** Base of the errors raised when an edit of cells is refused. */
public class EditExceptionBase extends CellException {
    /** error number of a refused edit */
    public static final short ERROR = 14;

    public EditExceptionBase() {
        super(ERROR);
    }

    public EditExceptionBase(CellException.ErrorCode code) {
        super(code);
    }
}
