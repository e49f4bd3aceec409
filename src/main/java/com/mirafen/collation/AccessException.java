package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when a protected sheet refuses an edit of its cells or objects. */
public class AccessException extends ModelException {
    /** The cells or objects are locked ("rscLockedCells"). */
    public static final CellException.ErrorCode READ_ONLY =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 12, (short) 29);
    /** The sheet's protection does not allow the operation ("rscSheetIsProtected"). */
    public static final CellException.ErrorCode NOT_PERMITTED =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 13, (short) 29);

    public AccessException(CellException.ErrorCode code) {
        super(code);
    }
}
