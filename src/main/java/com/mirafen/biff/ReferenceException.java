package com.mirafen.biff;

import com.mirafen.CellException;

/**
 * All three codes share the one ErrorMessages class. BAD_STYLE and BAD_RANGE also carry a short
 * value, 4 and 7 respectively.
 */
public class ReferenceException extends com.mirafen.collation.BadArgumentException
{
	public ReferenceException(CellException.ErrorCode code)
	{
		super(code);
	}

  public static final CellException.ErrorCode BAD_SHEET = new CellException.ErrorCode(ErrorMessages.class,
  	1073741853);

  public static final CellException.ErrorCode BAD_STYLE = new CellException.ErrorCode(ErrorMessages.class,
    1073741848, (short) 4);

  public static final CellException.ErrorCode BAD_RANGE = new CellException.ErrorCode(ErrorMessages.class,
    1073741841, (short) 7);

}
