package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * An update of the cells of a range could not be made (a merged area or an array formula lies
 * across it).
 */
public class RangeUpdateException extends CellException {

	public RangeUpdateException(CellException.ErrorCode code) {
		super(code);
	}
}
