/*
 * Holds the drawing layer's XF_ERROR message, built from ShapeErrorMessages with code (1 << 30) +
 * 14.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.collation.ErrorGroup;

/**
 * Error codes of the drawing layer.
 */
public class ParseException extends ErrorGroup
{
    public final static CellException.Message XF_ERROR =
        new CellException.Message(ShapeErrorMessages.class, (1 << 30) + 14);

}
