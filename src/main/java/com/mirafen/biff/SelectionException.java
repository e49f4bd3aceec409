package com.mirafen.biff;

import com.mirafen.CellException;

/**
 * The selection does not fit what was asked of it (one cell, one range, one sheet).
 */
public class SelectionException extends CellException {
    public static final CellException.ErrorCode NOT_SINGLE_CELL =
        new CellException.ErrorCode(ErrorMessages.class, 1 << 30 | 19, (short) 14);
    public static final CellException.ErrorCode MULTIPLE_RANGES =
        new CellException.ErrorCode(ErrorMessages.class, 1 << 30 | 19, (short) 14);
    public static final CellException.ErrorCode MULTIPLE_SHEETS =
        new CellException.ErrorCode(ErrorMessages.class, 1 << 30 | 16, (short) 35);

    public SelectionException() {
        super((short) 14);
    }

    public SelectionException(CellException.ErrorCode code) {
        super(code);
    }
}
