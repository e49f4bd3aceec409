package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when an object does not hold the model an operation needs. */
public class ModelNotFoundException extends CellException {
    /** The chart object holds no text model (message "rscNoTextModel"). */
    public static final CellException.ErrorCode NO_TEXT_MODEL =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 57, (short) 3);

    public ModelNotFoundException(CellException.ErrorCode code) {
        super(code);
    }
}
