package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when an edit would change only part of a merged range or of an array formula (a kind of CollationException: a change the cells can not take). */
public class EditException extends CollationException {
    /** Error number of a rejected edit. */
    public static final short ERROR = 14;

    /** The edit covers only part of a merged range ("rscPartialMergedCell"). */
    public static final CellException.ErrorCode PARTIAL_RANGE =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 14, ERROR);
    /** The edit covers only part of an array formula ("rscPartialArrayFormula"). */
    public static final CellException.ErrorCode ARRAY_PART_CHANGE =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 15, (short) 15);

    public EditException(CellException.ErrorCode code) {
        super(code);
    }
}
