/*
 * Declares a visitor that reports a code and an index, applies a parsed string, and writes entries
 * to a cell or a string sink.
 */
package com.mirafen.biff;

public interface CellVisitor
{
	short getCode();
	int getIndex();
	boolean apply(com.mirafen.collation.StringParser op) throws ReferenceException;
	void accept(com.mirafen.collation.Cell sink);
	void visitEntry(int type, com.mirafen.collation.Cell sink); 
	void writeEntry(int type, com.mirafen.collation.FallbackFont ff, com.mirafen.collation.StringSink sink);
}
