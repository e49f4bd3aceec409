package com.mirafen.collation;

/**
 * Keys that name what a pivot selection refers to, made from parts.
 */
public final class CollationKeys {
	private CollationKeys() {
	}

	/**
	 * The key of the parts, joined by a separator no part holds.
	 */
	public static String combine(String first, String second) {
		return first + '\u0001' + second;
	}
}
