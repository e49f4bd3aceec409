package com.mirafen.collation;

import com.mirafen.CellException;

/** Base of the errors whose codes a resource class of messages explains. */
public class ErrorCatalog extends CellException {
    public ErrorCatalog(CellException.ErrorCode code) {
        super(code);
    }
}
