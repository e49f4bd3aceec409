package com.mirafen.core;

import com.mirafen.CellException;

/**
 * A password that does not match the one a file was protected with.
 */
public class CollationMismatchException extends CellException
{
	public CollationMismatchException()
	{
		super((short) 64, "Invalid password.");
	}
}
