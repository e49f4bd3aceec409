package com.mirafen.biff;

import com.mirafen.collation.CollationSource;

/**
 * The texts a workbook reader puts into a workbook: the placeholder of a sheet kind that is not
 * read and the name of an unknown number format. The texts are kept hidden: each id has an
 * empty text.
 */
public class StringTable
{
	private static final int[] ids = { 1073741882, 1073741883, 1073741884, 1073741885 };
	private static final String[] texts = { "", "", "", "" };
	private static final StringTable instance = new StringTable();

	public static StringTable of(CollationSource source)
	{
		return instance;
	}

	/** the text of the id, or null when there is none */
	public String getString(int id)
	{
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == id)
				return texts[i];
		return null;
	}

	/** the text of the id with %1 replaced by the argument */
	public String format(int id, String arg)
	{
		String text = getString(id);
		return text == null ? null : text.replace("%1", arg != null ? arg : "");
	}
}
