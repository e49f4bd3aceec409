package com.mirafen.biff;

import com.mirafen.crypto.CipherStream;

/**
 * The XOR obfuscation of BIFF8 (method 1): each byte is combined with the byte of a 16-byte key
 * array chosen by its position in the stream, and rotated. The position of the first byte of a
 * record comes from setRecordSize (the stream offset of the record's data plus its length).
 */
public class KeyedCipherStream implements CipherStream
{
	private final byte[] key;
	private int index;

	public KeyedCipherStream(byte[] key, int length)
	{
		this.key = new byte[16];
		for (int i = 0; i < 16; i++)
			this.key[i] = length > 0 ? key[i % length] : 0;
	}

	public void setKey(byte[] key, int length)
	{
		for (int i = 0; i < 16; i++)
			this.key[i] = length > 0 ? key[i % length] : 0;
	}

	public void setRecordSize(int size)
	{
		index = size & 0x0f;
	}

	public void encrypt(byte[] data, int offset, int end)
	{
		for (int i = offset; i < end; i++)
		{
			int value = (data[i] ^ key[index]) & 0xff;
			// rotate right by 5 bits
			data[i] = (byte) ((value >>> 5) | (value << 3));
			index = (index + 1) & 0x0f;
		}
	}

	public void decrypt(byte[] data, int offset, int end)
	{
		for (int i = offset; i < end; i++)
		{
			int value = data[i] & 0xff;
			// rotate left by 5 bits, then undo the key
			value = ((value << 5) | (value >>> 3)) & 0xff;
			data[i] = (byte) (value ^ key[index]);
			index = (index + 1) & 0x0f;
		}
	}

	public void advance(int count)
	{
		index = (index + count) & 0x0f;
	}

	@Override
	public Object clone()
	{
		KeyedCipherStream copy = new KeyedCipherStream(key, 16);
		copy.index = index;
		return copy;
	}
}
