package com.mirafen.pivot;

/**
 * The format options of a pivot sheet's labels: whether the labels wrap (never, always, or only
 * the first of several fields) and the caption of the values field.
 */
public class Formatting {
	private FormattingOptions.Align align = FormattingOptions.Align.NEVER;
	private boolean formatted;
	private boolean set;
	private String caption;

	public FormattingOptions.Align getAlign() {
		return align;
	}

	public void setAlign(FormattingOptions.Align align) {
		this.align = align;
		set = true;
	}

	/**
	 * True when the sheet keeps its labels' formats.
	 */
	public boolean isFormatted() {
		return formatted;
	}

	public void setFormatted(boolean formatted) {
		this.formatted = formatted;
	}

	/**
	 * True once an option was set.
	 */
	public boolean isSet() {
		return set;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
		set = true;
	}
}
