package com.mirafen.biff;

import com.mirafen.CellException;

/**
 * All codes share the one ErrorMessages class. BAD_STYLE and BAD_RANGE also carry a short value,
 * 4 and 7 respectively; the others the error number of a bad argument (2).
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

  /** paste flags outside 0..7 ("rscIllegalRange") */
  public static final CellException.ErrorCode INVALID_FLAGS = new CellException.ErrorCode(ErrorMessages.class,
    1073741853, (short) 2);

  /** cell input longer than 32767 characters ("rscIllegalRange") */
  public static final CellException.ErrorCode TOO_LONG = new CellException.ErrorCode(ErrorMessages.class,
    1073741853, (short) 2);

  /** text that names no cell or range ("rscInvalidSourceReference") */
  public static final CellException.ErrorCode BAD_ADDRESS = new CellException.ErrorCode(ErrorMessages.class,
    1073741864, (short) 2);

  /** a series or row index of chart data outside its list ("rscIllegalRange") */
  public static final CellException.ErrorCode BAD_INDEX = new CellException.ErrorCode(ErrorMessages.class,
    1073741853, (short) 2);

  /** chart data text that is no usable reference ("rscInvalidSourceReference") */
  public static final CellException.ErrorCode INVALID_REFERENCE = new CellException.ErrorCode(ErrorMessages.class,
    1073741864, (short) 2);

}
