package com.mirafen.collation;


/**
 * The text conventions a component shows a collation source's documents with: the source's
 * locale and the collator its texts are compared and sorted with.
 */
public class CollationContext {

	private final CollationSource source;

	public CollationContext(CollationSource source) {
		this.source = source;
	}
}
