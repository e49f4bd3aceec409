package com.mirafen.util;

import com.mirafen.CellException;

/** Thrown when a record read from a file holds values that cannot be right. */
public class RecordException extends CellException {
    /** error number of a corrupt file ("rscCorruptFile") */
    public static final short ERROR = 1;

    public RecordException() {
        super(ERROR);
    }
}
