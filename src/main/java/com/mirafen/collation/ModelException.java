package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * A change of the model (a sheet and its drawing objects) that was refused or failed.
 */
public class ModelException extends CellException
{
	/** error number of a refused change of the model */
	public static final short ERROR = 13;

	public ModelException()
	{
		super(ERROR);
	}

	public ModelException(short error)
	{
		super(error);
	}

	public ModelException(CellException.ErrorCode code)
	{
		super(code);
	}
}
