package com.mirafen.core;

import com.mirafen.CellException;

/**
 * Thrown by a callback of a window (a button or check box of a chart window) to refuse the
 * action it was called for.
 */
public class CallbackException extends CellException {
    public static final short ERROR = 5;

    public CallbackException() {
        super(ERROR);
    }
}
