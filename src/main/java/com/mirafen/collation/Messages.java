package com.mirafen.collation;

/**
 * Messages of the workbook files (file errors). The texts are kept hidden: each id has an empty
 * text.
 */
public class Messages
{
	private static final int[] ids = { 1073741853 };
	private static final String[] texts = { "" };
	private static final Messages instance = new Messages();

	public static Messages get(CollationSource source)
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
