package com.mirafen.collation;

/**
 * An operation the object does not support.
 */
public class UnsupportedException extends RuntimeException {
	public UnsupportedException() {
	}
}
