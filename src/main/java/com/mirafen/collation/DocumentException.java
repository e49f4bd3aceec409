package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * A drawing object could not be made from the data given (a picture that can not be read).
 */
public class DocumentException extends CellException
{
	/** error number of unreadable object data */
	public static final short ERROR = 12;

	public DocumentException()
	{
		super(ERROR);
	}

	public DocumentException(CellException.ErrorCode code)
	{
		super(code);
	}
}
