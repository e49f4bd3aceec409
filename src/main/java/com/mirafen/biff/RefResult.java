package com.mirafen.biff;

/**
 * Where a reference evaluates to: the sheet and the area on it.
 */
public class RefResult
{
	public Sheet2 target;
	public int row1, col1, row2, col2;
}
