package com.mirafen.stream;

import java.io.IOException;

/**
 * Where records are written: bytes appended at the position, which a seekable target can move
 * back to overwrite what was written. Targets are shared by count: retain takes a reference,
 * release gives it back and the last release closes the target.
 */
public interface OutputTarget
{
	void write(byte[] buffer, int offset, int length) throws IOException;

	/** the offset the next byte is written at */
	int position();

	boolean isSeekable();

	void seek(int position) throws IOException;

	void flush() throws IOException;

	void retain();

	void release() throws IOException;
}
