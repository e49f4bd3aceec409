/*
 * Wraps one short with value equality; equals and hashCode both use only the number, so equal
 * wrappers hash alike.
 */
package com.mirafen.collation;

/**
 * An immutable short value.
 */
public class ShortValue {
	private final short value;

	public ShortValue(short value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ShortValue && ((ShortValue) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return Short.toString(value);
	}
}
