package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * Thrown when cells can not take a change or a copy (locked or protected cells, a source that
 * overlaps itself), and as the wrapper of a failure while a part is loaded.
 */
public class CollationException extends CellException {
    /** Error number of a rejected change. */
    public static final short ERROR = 12;

    /** The change would write into cells it reads, or into locked cells ("rscLockedCells"). */
    public static final CellException.ErrorCode CIRCULAR_REF =
        new CellException.ErrorCode("com.mirafen.biff.ErrorMessages", 1 << 30 | 12, ERROR);

    public CollationException() {
        super(ERROR);
    }

    public CollationException(CellException.ErrorCode code) {
        super(code);
    }

    /** Wraps the failure that stopped a load or a change. */
    public CollationException(Exception cause) {
        super(cause);
    }
}
