package com.mirafen.collation;

/**
 * Options for parsing and writing formulas and values: option bits and the locale (a packed
 * locale code, see FormulaCodec) whose separators and names apply. 0 is the default locale.
 */
public class FormatOptions {
	/** the option bits */
	public final int flags;
	/** the locale code; 0 for the default */
	public int locale;

	public FormatOptions(int flags) {
		this(flags, 0);
	}

	public FormatOptions(int flags, int locale) {
		this.flags = flags;
		this.locale = locale;
	}

	/**
	 * These options with the extra bits set as well.
	 */
	public FormatOptions derive(int extra) {
		return new FormatOptions(flags | extra, locale);
	}
}
