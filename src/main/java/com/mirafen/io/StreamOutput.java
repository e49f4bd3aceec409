/*
 * Passes each write, flush and close straight to the wrapped OutputStream, with no buffering of
 * its own, so bytes reach the stream in the order they are written.
 */
package com.mirafen.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output written in order to a stream.
 */
public class StreamOutput extends Output
{
	private final OutputStream stream;

	public StreamOutput(OutputStream stream)
	{
		this.stream = stream;
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		stream.write(buffer, offset, length);
	}

	@Override
	public void flush() throws IOException
	{
		stream.flush();
	}

	@Override
	public void close() throws IOException
	{
		stream.close();
	}
}
