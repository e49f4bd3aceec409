package com.mirafen.collation;


/**
 * The locale a formula or a name is read and written in: a CollationSource (null for the
 * default) and the packed locale references (see FormulaCodec) of its first and last sheet.
 */
public class FormulaRef {

	public final CollationSource source;
	public final int firstRef;
	public final int lastRef;

	public FormulaRef(CollationSource source, int firstRef, int lastRef) {
		this.source = source;
		this.firstRef = firstRef;
		this.lastRef = lastRef;
	}
}
