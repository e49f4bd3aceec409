/*
 * Error catalog for shapes, with three error codes for shape id, type and anchor, each keyed into
 * ErrorMessages by a number and a short code; the no-argument constructor uses ERR_SHAPE_ID.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.ErrorCatalog;

public class ShapeErrors extends ErrorCatalog {
    
    public ShapeErrors() {
        this(ShapeErrors.ERR_SHAPE_ID);
    }
    
    public ShapeErrors(CellException.ErrorCode t) 
    {
        super(t);
    }
    
    public static final CellException.ErrorCode ERR_SHAPE_ID = new CellException.ErrorCode(ErrorMessages.class, 1073741849, (short) 42);
    public static final CellException.ErrorCode ERR_SHAPE_TYPE = new CellException.ErrorCode(ErrorMessages.class, 1073741858, (short) 40);
    public static final CellException.ErrorCode ERR_SHAPE_ANCHOR = new CellException.ErrorCode(ErrorMessages.class, 
            1073741856, (short) 40);
    
    
}
