package com.mirafen.collation;

/**
 * A key text and the value found under it.
 */
public class KeyValue {
	private final StringSink key;
	private final Object value;

	public KeyValue(StringSink key, Object value) {
		this.key = key;
		this.value = value;
	}
}
