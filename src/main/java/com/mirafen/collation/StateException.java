package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when the data of a chart are not in a state that allows the requested change (a row beyond the last one a chart takes). */
public class StateException extends EvaluationException {
    /** Error number of a bad state. */
    public static final short ERROR = 3;

    public StateException() {
        super(ERROR);
    }

    public StateException(CellException.ErrorCode code) {
        super(code);
    }
}
