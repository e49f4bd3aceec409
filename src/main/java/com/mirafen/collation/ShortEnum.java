package com.mirafen.collation;

/**
 * A constant with a short value (the value a property table stores for it).
 */
public class ShortEnum {
	private final short value;

	public ShortEnum(short value) {
		this.value = value;
	}

	public short getValue() {
		return value;
	}
}
