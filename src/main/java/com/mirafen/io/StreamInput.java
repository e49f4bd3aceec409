package com.mirafen.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input read in order from a stream; it cannot seek.
 */
public class StreamInput implements RandomInput
{
	private final InputStream stream;

	public StreamInput(InputStream stream)
	{
		this.stream = stream;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		int total = 0;
		// Reads until the buffer is full or the stream ends, as a file would.
		while (total < length)
		{
			int n = stream.read(buffer, offset + total, length - total);
			if (n < 0)
				return total == 0 ? -1 : total;
			total += n;
		}
		return total;
	}

	public boolean isSeekable()
	{
		return false;
	}

	public void seek(long position) throws IOException
	{
		throw new IOException("stream input cannot seek");
	}

	public void close() throws IOException
	{
		stream.close();
	}
}
