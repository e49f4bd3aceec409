package com.mirafen.collation;

/**
 * A value a pivot field is searched for: a cell value that can also parse its text and say whether
 * its number is whole.
 */
public class CellData extends Cell {
	public CellData() {
	}

	/**
	 * True for a number without a fraction.
	 */
	public boolean isInteger() {
		return isNumber() && value == Math.rint(value) && Math.abs(value) < 2147483648.0;
	}

	/**
	 * The value as text.
	 */
	public StringSink toText(CollationSource source) {
		if (isText() && text != null) {
			return new StringSink(text);
		}
		StringSink out = new StringSink();
		format(out, source);
		return out;
	}

	/**
	 * Parses the text as a number, date or boolean; true when it was one.
	 */
	public boolean parse(CollationSource source, StringSink input, NumberFormat format) {
		return parse(source, input.toString(), format);
	}
}
