package com.mirafen.biff;

/**
 * Makes the formula codec a writer encodes formulas with: the loader of the workbook's
 * calculation engine, which also encodes.
 */
public class ObjFactory
{
	private static final ObjFactory DEFAULT = new ObjFactory();

	/** the factory used when a writer is given none */
	public static ObjFactory getDefault()
	{
		return DEFAULT;
	}

	/**
	 * The formula codec of the workbook for the BIFF version.
	 */
	public Drawing create(Workbook book, short version, boolean embedded)
	{
		return (Drawing) book.getRecalcEngine().createLoader(book, version, embedded);
	}
}
