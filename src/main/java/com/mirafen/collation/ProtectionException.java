package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when a change meets a protected sheet, locked cells or a protected workbook. */
public class ProtectionException extends CellException {
    /** The cells are locked on a protected sheet ("rscLockedCells"). */
    public static final CellException.ErrorCode LOCKED =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 12, (short) 12);
    /** The workbook structure is protected ("rscBookIsProtected"). */
    public static final CellException.ErrorCode WORKBOOK_PROTECTED =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 23, (short) 23);

    public ProtectionException(CellException.ErrorCode code) {
        super(code);
    }
}
