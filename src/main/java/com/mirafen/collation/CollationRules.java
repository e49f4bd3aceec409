package com.mirafen.collation;

/**
 * The collation a sheet compares names with.
 */
public class CollationRules {
	private final CollationSource source;

	public CollationRules(CollationSource source) {
		this.source = source;
	}

	public CollationSource getSource() {
		return source;
	}
}
