package com.mirafen.io;

import java.io.EOFException;

/**
 * Reads bytes in order from an array.
 */
public class DataReader
{
	private final byte[] data;
	private int position;

	public DataReader(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Reads count bytes into buffer at offset; fails at the end of the data.
	 */
	public void readFully(byte[] buffer, int offset, int count) throws EOFException
	{
		if (position + count > data.length)
			throw new EOFException();
		System.arraycopy(data, position, buffer, offset, count);
		position += count;
	}
}
