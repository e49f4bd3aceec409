package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when a change of a range of cells is not allowed (a sheet record refuses it). */
public class ChangeException extends SheetException {
    /** The range holds locked cells ("rscLockedCells"). */
    public static final CellException.ErrorCode NOT_ALLOWED =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 12, (short) 29);

    public ChangeException(CellException.ErrorCode code) {
        super(code);
    }
}
