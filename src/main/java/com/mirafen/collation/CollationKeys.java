package com.mirafen.collation;

/**
 * Keys that name what a pivot selection refers to, made from parts.
 */
public final class CollationKeys {
	private CollationKeys() {
	}

	/**
	 * The key a caption pattern ({0} for the name) and a name make: the pattern filled with the
	 * name, or the name itself where the pattern is empty.
	 */
	public static String combine(String first, String second) {
		return first == null || first.isEmpty() ? second : LabelFormatter.format(first, second);
	}
}
