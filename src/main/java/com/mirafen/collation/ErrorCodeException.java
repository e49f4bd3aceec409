package com.mirafen.collation;

import com.mirafen.CellException;

/** Base of the errors that carry one of the editor's error codes. */
public class ErrorCodeException extends CellException {
    public ErrorCodeException(CellException.ErrorCode code) {
        super(code);
    }
}
