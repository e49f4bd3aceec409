package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown for a drawing object type the sheet cannot create ("rscErrorInvalidObjectType"). */
public class UnsupportedObjectException extends CellException {
    public static final CellException.ErrorCode INVALID_TYPE =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 31, (short) 37);

    public UnsupportedObjectException() {
        super(INVALID_TYPE);
    }
}
