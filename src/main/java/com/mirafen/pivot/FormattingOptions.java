package com.mirafen.pivot;

/**
 * The choices of a pivot sheet's format options.
 */
public final class FormattingOptions {
	private FormattingOptions() {
	}

	/**
	 * When labels wrap: never, always, or only on the first field of several.
	 */
	public enum Align {
		NEVER, ALWAYS, FIRST
	}
}
