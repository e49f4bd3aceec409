package com.mirafen.collation;

/**
 * A locale reference handed to the objects that parse and compare names (name lists, headers and
 * footers): the FormulaRef plus the collator options names are compared with.
 */
public class Handle extends FormulaRef {

	public final int options;

	public Handle(CollationSource source, int firstRef, int lastRef) {
		super(source, firstRef, lastRef);
		options = StringCollator.getDefaultOptions();
	}
}
