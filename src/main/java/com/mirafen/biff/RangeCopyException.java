package com.mirafen.biff;

import com.mirafen.CellException;

/** Thrown when a copy or move of a range cannot be done as asked. */
public class RangeCopyException extends CellException {
    /**
     * The source and destination overlap and the destination is no whole multiple of the source
     * ("rscCopyPasteOverlap").
     */
    public static final CellException.ErrorCode INVALID_FILL =
        new CellException.ErrorCode(ErrorMessages.class, 1 << 30 | 28, (short) 28);

    public RangeCopyException(CellException.ErrorCode code) {
        super(code);
    }
}
