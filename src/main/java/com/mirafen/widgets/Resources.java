package com.mirafen.widgets;

import java.util.Arrays;

/**
 * The texts of the widgets by id (0 to 63). The texts themselves are not part of this build:
 * every id has an empty value.
 */
final class Resources
{
	private static final String[] texts = new String[64];

	static
	{
		Arrays.fill(texts, "");
	}

	private Resources()
	{
	}

	/** the text of id; "" for an id outside the table */
	static String getString(int id)
	{
		return id >= 0 && id < texts.length ? texts[id] : "";
	}
}
