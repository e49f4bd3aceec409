package com.mirafen.collation;

import com.mirafen.CellException;

/** An error code together with the exception or error that caused it. */
public class WrappedErrorException extends CellException {
    public WrappedErrorException(CellException.ErrorCode code, Throwable cause) {
        super(code);
        initCause(cause);
    }
}
