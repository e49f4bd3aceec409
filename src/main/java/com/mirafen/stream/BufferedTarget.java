package com.mirafen.stream;

import java.io.IOException;
import java.util.Arrays;

/**
 * Makes a target that cannot seek seekable: everything written is kept in memory, where it can
 * be overwritten, and goes to the target when the last reference is released.
 */
public class BufferedTarget implements OutputTarget
{
	private final OutputTarget target;
	private byte[] data = new byte[8192];
	private int size;
	private int position;
	private int references = 1;

	/**
	 * Buffers the output for the target, which is retained until the buffer is released.
	 */
	public BufferedTarget(OutputTarget target)
	{
		this.target = target;
		target.retain();
	}

	public void write(byte[] buffer, int offset, int length)
	{
		if (position + length > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, position + length));
		System.arraycopy(buffer, offset, data, position, length);
		position += length;
		if (position > size)
			size = position;
	}

	public int position()
	{
		return position;
	}

	public boolean isSeekable()
	{
		return true;
	}

	public void seek(int to) throws IOException
	{
		if (to < 0 || to > size)
			throw new IOException("seek outside the written data");
		position = to;
	}

	public void flush()
	{
		// the data stays in memory until the buffer is released
	}

	public void retain()
	{
		references++;
	}

	public void release() throws IOException
	{
		if (--references > 0)
			return;
		try
		{
			target.write(data, 0, size);
			target.flush();
		}
		finally
		{
			target.release();
		}
	}
}
