package com.mirafen.collation;

/**
 * The number format a pivot field shows its values with, by the format's text.
 */
public class FormatHandle {
	private final StringSink text;

	public FormatHandle(StringSink text) {
		this.text = text;
	}

	public StringSink getText() {
		return text;
	}
}
