package com.mirafen.io;

import java.io.IOException;

/**
 * Input a workbook is read from: bytes that can be read in order and, when the input is
 * seekable, read again from any position.
 */
public interface RandomInput
{
	/**
	 * Reads up to length bytes into buffer at offset; returns the number read, or -1 at the end.
	 */
	int read(byte[] buffer, int offset, int length) throws IOException;

	/** whether seek may be called */
	boolean isSeekable();

	/** moves the read position */
	void seek(long position) throws IOException;

	void close() throws IOException;
}
