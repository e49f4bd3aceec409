package com.mirafen.drawing;

import com.mirafen.CellException;

/**
 * A drag of the drawing tools could not be applied to the objects.
 */
public class CellErrorCodes extends CellException
{
	public CellErrorCodes(short error)
	{
		super(error);
	}

	public CellErrorCodes(CellException.ErrorCode code)
	{
		super(code);
	}
}
