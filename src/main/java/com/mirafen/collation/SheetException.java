package com.mirafen.collation;

import com.mirafen.CellException;

/** Thrown by the regions of a sheet when a change of the sheet cannot be applied to them. */
public class SheetException extends CellException {
    public SheetException(CellException.ErrorCode code) {
        super(code);
    }
}
