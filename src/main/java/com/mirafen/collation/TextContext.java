package com.mirafen.collation;

/**
 * How text is read: the parse flags and formula options, and for dates the order of day, month
 * and year (0 month-day-year, 1 day-month-year, 2 year-month-day) and date flags.
 */
public class TextContext {
	public int flags;
	public FormatOptions options;
	public int dateOrder;
	public int dateFlags;

	public TextContext(int flags) {
		this(flags, new FormatOptions(flags));
	}

	public TextContext(int flags, FormatOptions options) {
		this.flags = flags;
		this.options = options;
	}

	public TextContext(int dateOrder, int dateFlags, FormatOptions options) {
		this(0, options);
		this.dateOrder = dateOrder;
		this.dateFlags = dateFlags;
	}
}
