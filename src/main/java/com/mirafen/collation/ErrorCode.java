package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * An error reported to the user by its code alone; DEFAULT is the code of a change the
 * protection of the sheet does not allow.
 */
public class ErrorCode extends CellException {
	public static final short DEFAULT = 29;

	public ErrorCode(short code) {
		super(code);
	}
}
