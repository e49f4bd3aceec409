/*
 * Holds a 16-byte id, either filled from one shared SecureRandom by create or copied from another
 * id. Equality and the hash code both go by the byte contents.
 */
package com.mirafen.collation;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The 16 byte id of a picture entry of the drawing layer.
 */
public class Uid {
	private static final SecureRandom random = new SecureRandom();

	public final byte[] bytes = new byte[16];

	public Uid() {
	}

	/** a new random id */
	public static Uid create() {
		Uid uid = new Uid();
		random.nextBytes(uid.bytes);
		return uid;
	}

	public void clear() {
		Arrays.fill(bytes, (byte) 0);
	}

	public void copyFrom(Uid other) {
		System.arraycopy(other.bytes, 0, bytes, 0, 16);
	}

	public byte[] toBytes() {
		// Returns the live array, so writing to it changes this id.
		return bytes;
	}

	public boolean matches(Uid other) {
		// A null id never matches.
		return other != null && Arrays.equals(bytes, other.bytes);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Uid && matches((Uid) other);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
