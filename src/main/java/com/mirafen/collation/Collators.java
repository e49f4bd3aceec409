package com.mirafen.collation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The string collator of a collation source, made once per source.
 */
public final class Collators {
	private static final Map<CollationSource, StringCollator> collators =
			new WeakHashMap<CollationSource, StringCollator>();
	private static StringCollator plain;

	private Collators() {
	}

	/**
	 * The tertiary-strength collator of the source.
	 */
	public static synchronized StringCollator forSource(CollationSource source) {
		if (source == null) {
			if (plain == null) {
				plain = StringCollator.create(null, 2, 0);
			}
			return plain;
		}
		StringCollator c = collators.get(source);
		if (c == null) {
			c = StringCollator.create(source, 2, 0);
			collators.put(source, c);
		}
		return c;
	}
}
