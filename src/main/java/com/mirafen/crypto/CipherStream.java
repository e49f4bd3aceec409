package com.mirafen.crypto;

/**
 * A stream cipher over record data: each call works on the bytes from offset up to (not
 * including) end, and the cipher's key stream moves on by as many bytes.
 */
public interface CipherStream extends Cloneable
{
	/** takes the first length bytes of key as the key and starts the key stream anew */
	void setKey(byte[] key, int length);

	void encrypt(byte[] data, int offset, int end);

	void decrypt(byte[] data, int offset, int end);

	/** moves the key stream on by count bytes without using them */
	void advance(int count);

	/** starts a record whose data ends at the given stream offset (for ciphers keyed by position) */
	void setRecordSize(int size);

	Object clone();
}
