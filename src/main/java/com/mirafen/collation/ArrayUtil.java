package com.mirafen.collation;

/**
 * Helpers for arrays of primitives.
 */
public final class ArrayUtil {
	private ArrayUtil() {
	}

	/**
	 * A copy of the array, or null for null.
	 */
	public static int[] copy(int[] array) {
		return array != null ? array.clone() : null;
	}
}
