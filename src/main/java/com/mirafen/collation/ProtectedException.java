package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when the protection of a workbook or sheet refuses a change. */
public class ProtectedException extends CellException {
    /** The workbook is protected ("rscBookIsProtected"). */
    public static final CellException.ErrorCode PROTECTED_SHEET =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 23, (short) 29);

    public ProtectedException(CellException.ErrorCode code) {
        super(code);
    }
}
