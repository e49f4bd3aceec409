package com.mirafen.collation;

import com.mirafen.CellException;

/** Base of the errors raised when an entered value or name is not valid. */
public class ValidationException extends CellException {
    public ValidationException(CellException.ErrorCode code) {
        super(code);
    }
}
