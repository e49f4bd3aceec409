package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when a value handed to the model is out of range or of the wrong kind. */
public class BadArgumentException extends CellException {
    /** Error number of a bad argument. */
    public static final short ERROR = 2;

    /** An argument that does not name a valid cell, range or object (message "rscIllegalRange"). */
    public static final CellException.ErrorCode BAD_ARGUMENT =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 29, ERROR);
    /** A computed reference that falls outside the sheet. */
    public static final CellException.ErrorCode INVALID_RESULT =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 40, ERROR);

    public BadArgumentException() {
        super(ERROR);
    }

    public BadArgumentException(CellException.ErrorCode code) {
        super(code);
    }
}
