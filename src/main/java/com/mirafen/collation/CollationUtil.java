package com.mirafen.collation;

/**
 * Copies of arrays of copyable values and of plain arrays.
 */
public final class CollationUtil {

	private CollationUtil() {
	}

	/**
	 * Copies each value of source into the value at the same index of target (the shorter length
	 * counts).
	 */
	public static void copyArray(AbstractArray[] source, AbstractArray[] target, CopyInfo info) {
		int count = Math.min(source.length, target.length);
		for (int i = 0; i < count; i++)
			target[i].copy(source[i], info);
	}

	/** a copy of values, null for null */
	public static int[] cloneArray(int[] values) {
		return values != null ? values.clone() : null;
	}
}
