package com.mirafen.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests, as the CryptoAPI encryption of BIFF8 derives its keys with.
 */
public class HashUtil
{
	private HashUtil()
	{
	}

	/** the SHA-1 digest of the bytes */
	public static byte[] finish(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-1").digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
