package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when a formula of a chart's data cannot be evaluated. */
public class EvaluationException extends CellException {
    /** Error number of a failed evaluation. */
    public static final short ERROR = 4;

    /** An exception of a kind of its own, with its error number. */
    protected EvaluationException(short error) {
        super(error);
    }

    public EvaluationException(CellException.ErrorCode code) {
        super(code);
    }
}
