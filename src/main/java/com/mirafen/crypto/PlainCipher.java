/*
 * Keeps a 256-entry permutation and two indices; setKey rebuilds both from the key, each next call
 * steps them and yields one key byte, and encrypt, decrypt and advance consume key bytes in order,
 * so their call sequence must match on both sides.
 */
package com.mirafen.crypto;

/**
 * The RC4 stream cipher.
 */
public class PlainCipher implements CipherStream
{
	private final int[] state = new int[256];
	private int i;
	private int j;

	public PlainCipher()
	{
		for (int k = 0; k < 256; k++)
			state[k] = k;
	}

	public void setKey(byte[] key, int length)
	{
		for (int k = 0; k < 256; k++)
			state[k] = k;
		int m = 0;
		for (int k = 0; k < 256; k++)
		{
			// The key repeats every length bytes; length must be positive and at most key.length.
			m = (m + state[k] + (key[k % length] & 0xff)) & 0xff;
			int t = state[k];
			state[k] = state[m];
			state[m] = t;
		}
		i = 0;
		j = 0;
	}

	private int next()
	{
		i = (i + 1) & 0xff;
		j = (j + state[i]) & 0xff;
		int t = state[i];
		state[i] = state[j];
		state[j] = t;
		return state[(state[i] + state[j]) & 0xff];
	}

	public void encrypt(byte[] data, int offset, int end)
	{
		for (int k = offset; k < end; k++)
			data[k] ^= next();
	}

	public void decrypt(byte[] data, int offset, int end)
	{
		// XOR with the same key bytes undoes itself.
		encrypt(data, offset, end);
	}

	public void advance(int count)
	{
		for (int k = 0; k < count; k++)
			next();
	}

	public void setRecordSize(int size)
	{
		// the key stream of RC4 does not depend on the record
	}

	@Override
	public Object clone()
	{
		PlainCipher copy = new PlainCipher();
		// The copy continues the key stream from this exact position.
		System.arraycopy(state, 0, copy.state, 0, 256);
		copy.i = i;
		copy.j = j;
		return copy;
	}
}
