package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when inserting or moving cells would push them off the sheet. */
public class ShiftException extends CellException {
    /** The shifted cells would leave the sheet ("rscInsertShiftOffWorkbook"). */
    public static final CellException.ErrorCode TOO_LARGE =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 18, (short) 28);

    public ShiftException(CellException.ErrorCode code) {
        super(code);
    }
}
