/*
 * Defines the exception this package raises for edits, plus a set of error codes it can carry.
 * Each code is built from ErrorMessages and a number that has bit 30 set on top of the small
 * number in the constant's name. For example, ERROR_37 is 1<<30 | 37 = 1073741861. Three of the
 * codes also pass a short value, 35 or 14.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.core.EditExceptionBase;

public class CellEditException extends EditExceptionBase
{
    public CellEditException()
    {
    }

    /**
     * The code is handed to EditExceptionBase unchanged; the no-argument constructor sets none.
     */
    public CellEditException(CellException.ErrorCode error)
    {
        super(error);
    }

    public static final CellException.ErrorCode ERROR_37 = new CellException.ErrorCode(ErrorMessages.class, 1<<30 | 37);
    public static final CellException.ErrorCode ERROR_16 = new CellException.ErrorCode(ErrorMessages.class, 1<<30 | 16, (short)35);
    public static final CellException.ErrorCode ERROR_19 = new CellException.ErrorCode(ErrorMessages.class, 1<<30 | 19, (short)14);
    public static final CellException.ErrorCode ERROR_26 = new CellException.ErrorCode(ErrorMessages.class, 1<<30 | 26, (short)14);
    public static final CellException.ErrorCode ERROR_27 = new CellException.ErrorCode(ErrorMessages.class, 1<<30 | 27);
    public static final CellException.ErrorCode ERROR_28 = new CellException.ErrorCode(ErrorMessages.class, 1<<30 | 28);
    public static final CellException.ErrorCode ERROR_44 = new CellException.ErrorCode(ErrorMessages.class, 1<<30 | 44);
    public static final CellException.ErrorCode ERROR_45 = new CellException.ErrorCode(ErrorMessages.class, 1<<30 | 45);
}
