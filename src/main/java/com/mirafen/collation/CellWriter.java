package com.mirafen.collation;

/**
 * Takes the value of a label as a text or as nothing.
 */
public interface CellWriter {
	void writeText(StringSink text);

	void writeBlank();
}
