package com.mirafen.biff;

/**
 * The manual page breaks of a sheet in one direction: the rows (or columns) a new page starts
 * at, in order.
 */
public class PageBreaks
{
	/** the number of breaks */
	public int count;

	/** the positions of the breaks; the first count entries are used */
	public int[] positions = new int[0];
}
