package com.mirafen.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests, as the RC4 encryption of BIFF8 derives its keys with.
 */
public class DigestUtil
{
	private final MessageDigest md5;

	public DigestUtil()
	{
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The size of a buffer that holds a message of length bytes with the MD5 padding: a 0x80
	 * byte and the 8-byte bit length, rounded up to whole 64-byte blocks.
	 */
	public static int paddedLength(int length)
	{
		return (length + 8) / 64 * 64 + 64;
	}

	/**
	 * The digest of the first length bytes of input; it is also copied into out when out is
	 * given.
	 */
	public byte[] transform(byte[] out, byte[] input, int length)
	{
		md5.reset();
		md5.update(input, 0, length);
		byte[] digest = md5.digest();
		if (out != null)
			System.arraycopy(digest, 0, out, 0, Math.min(out.length, digest.length));
		return digest;
	}
}
