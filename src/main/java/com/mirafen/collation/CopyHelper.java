package com.mirafen.collation;

/**
 * Resolves references through a copy context.
 */
public final class CopyHelper {
	private CopyHelper() {
	}

	/**
	 * The counterpart of the source in the copy, or the source itself when it was not copied.
	 */
	public static Object copy(CopySource source, CopyInfo info) {
		return info != null ? info.resolve(source) : source;
	}
}
