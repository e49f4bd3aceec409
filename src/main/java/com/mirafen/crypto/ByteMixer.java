package com.mirafen.crypto;

/**
 * Joins key material for hashing.
 */
public class ByteMixer
{
	private ByteMixer()
	{
	}

	/** the bytes of first followed by those of second */
	public static byte[] mix(byte[] first, byte[] second)
	{
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
