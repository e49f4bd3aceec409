package com.mirafen.collation;

import com.mirafen.CellException;

/** Base of the formula errors: syntax, references and names. */
public class FormulaException extends CellException {
    public FormulaException(CellException.ErrorCode code) {
        super(code);
    }
}
