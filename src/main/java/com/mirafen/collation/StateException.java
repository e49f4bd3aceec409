package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when an object is not in a state that allows the requested change. */
public class StateException extends CellException {
    /** Error number of a bad state. */
    public static final short ERROR = 3;

    public StateException() {
        super(ERROR);
    }

    public StateException(CellException.ErrorCode code) {
        super(code);
    }
}
