package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when stored data does not have the layout its reader expects. */
public class FormatException extends CellException {
    /** Error number of a damaged file ("rscCorruptFile"). */
    public static final short ERROR = 19;

    public FormatException() {
        super(ERROR);
    }

    public FormatException(String description) {
        super(ERROR, description);
    }
}
