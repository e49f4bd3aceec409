package com.mirafen.collation;

/**
 * A value as a formula writes it: what an item of a pivot table or a formula's result holds, with
 * the ways of writing it into formula text.
 */
public class FormulaValue extends Cell {
	public FormulaValue() {
	}

	/**
	 * The error value with the given code (1 #NULL! .. 7 #N/A); toString gives its literal.
	 */
	public static FormulaValue error(short code, CollationSource source, ParseContext context) {
		FormulaValue v = new FormulaValue();
		v.setError(code);
		return v;
	}

	/** appends the value as a cell shows it in the General format */
	public void appendText(StringSink sink, CollationSource source) {
		format(sink, source);
	}

	/**
	 * Appends the value as a formula constant; numbers are written with the separators of the
	 * given settings.
	 */
	public void appendFormatted(StringSink sink, CollationSource source, CollationSource.Settings settings) {
		if (type == NUMBER)
			NumberFormat.formatGeneral(value, settings, sink);
		else
			format(sink, source, new ParseContext());
	}

	@Override
	public String toString() {
		StringSink sink = new StringSink();
		format(sink, null);
		return sink.toString();
	}
}
