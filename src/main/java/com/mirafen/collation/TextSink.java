package com.mirafen.collation;

/**
 * A string sink that a value is formatted into for display (the texts of the items of a filter
 * list).
 */
public class TextSink extends StringSink {

	public TextSink() {
	}
}
