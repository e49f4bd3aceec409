package com.mirafen.collation;

import java.util.Locale;

/**
 * The text conventions a component shows a collation source's documents with: the source's
 * locale and the collator its texts are compared and sorted with.
 */
public class CollationContext {

	private final CollationSource source;

	public CollationContext(CollationSource source) {
		this.source = source;
	}

	public CollationSource getSource() {
		return source;
	}

	public Locale getLocale() {
		return source.getLocale();
	}

	public StringCollator getCollator() {
		return source.getCollator();
	}
}
