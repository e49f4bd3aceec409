package com.mirafen.collation;

/**
 * Copies arrays of copyable objects through a copy context.
 */
public final class CopyUtil {
	private CopyUtil() {
	}

	/**
	 * Puts into the target the copy of each element of the source (null stays null).
	 */
	public static void copyArray(Object[] source, Object[] target, CopyInfo info) {
		int n = Math.min(source.length, target.length);
		for (int i = 0; i < n; i++) {
			Object e = source[i];
			target[i] = e instanceof CopyableValue ? ((CopyableValue) e).clone(info) : e;
		}
	}
}
