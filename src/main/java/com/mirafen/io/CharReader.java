package com.mirafen.io;

import java.io.IOException;

/**
 * Characters read one at a time; '\0' marks the end. reset starts again from the first one.
 */
public interface CharReader
{
	/** the next character, or '\0' at the end */
	char next();

	/** the same as next */
	char read();

	void reset();

	void close() throws IOException;
}
