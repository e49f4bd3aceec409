package com.mirafen.io;

import java.io.IOException;
import java.util.Arrays;

/**
 * A file held in memory: written through Output and read through RandomInput.
 */
public class MemoryFile extends Output implements RandomInput
{
	private byte[] data;
	private int size;
	private int position;

	/** an empty file to write to */
	public MemoryFile()
	{
		data = new byte[4096];
	}

	/** a file holding the bytes */
	public MemoryFile(byte[] bytes)
	{
		data = bytes;
		size = bytes.length;
	}

	/**
	 * A seekable copy of an input of which the first length bytes were read already into head:
	 * those bytes followed by the rest of the input.
	 */
	public MemoryFile(byte[] head, int length, RandomInput rest) throws IOException
	{
		data = new byte[Math.max(4096, length * 2)];
		System.arraycopy(head, 0, data, 0, length);
		size = position = length;
		byte[] buffer = new byte[8192];
		int n;
		while ((n = rest.read(buffer, 0, buffer.length)) > 0)
			write(buffer, 0, n);
		position = 0;
	}

	public int read(byte[] buffer, int offset, int length)
	{
		if (position >= size)
			return -1;
		int n = Math.min(length, size - position);
		System.arraycopy(data, position, buffer, offset, n);
		position += n;
		return n;
	}

	public boolean isSeekable()
	{
		return true;
	}

	public void seek(long pos)
	{
		position = (int) Math.max(0, Math.min(pos, size));
	}

	@Override
	public void write(byte[] buffer, int offset, int length)
	{
		if (position + length > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, position + length));
		System.arraycopy(buffer, offset, data, position, length);
		position += length;
		if (position > size)
			size = position;
	}

	/** the bytes of the file */
	public byte[] toByteArray()
	{
		return Arrays.copyOf(data, size);
	}

	@Override
	public void close()
	{
	}
}
