/*
 * Abstract sink for written bytes: subclasses supply the ranged write, which the whole-array write
 * forwards to, while flush and close do nothing unless overridden.
 */
package com.mirafen.io;

import java.io.IOException;

/**
 * Output a workbook is written to.
 */
public abstract class Output
{
	public abstract void write(byte[] buffer, int offset, int length) throws IOException;

	public void write(byte[] buffer) throws IOException
	{
		write(buffer, 0, buffer.length);
	}

	public void flush() throws IOException
	{
	}

	public void close() throws IOException
	{
	}
}
