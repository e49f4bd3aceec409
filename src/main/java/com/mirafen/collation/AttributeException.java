package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown when a style attribute key is not known. */
public class AttributeException extends CellException {
    /** error number of a bad argument */
    public static final short ERROR = 2;

    public AttributeException() {
        super(ERROR);
    }
}
