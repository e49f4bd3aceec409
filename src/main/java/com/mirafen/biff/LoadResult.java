package com.mirafen.biff;

/**
 * How reading the records of a workbook ended.
 */
public enum LoadResult
{
	/** the globals and every sheet were read */
	DONE
}
