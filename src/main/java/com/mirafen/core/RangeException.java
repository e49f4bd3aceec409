package com.mirafen.core;

import com.mirafen.CellException;

/** Thrown when a range would reach past the last row or column of the sheet. */
public class RangeException extends CellException {
    /** The range overflows the sheet ("rscPasteOverflowsSheet"). */
    public static final CellException.ErrorCode OUT_OF_RANGE =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 20, (short) 28);

    public RangeException(CellException.ErrorCode code) {
        super(code);
    }
}
