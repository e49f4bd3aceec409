package com.mirafen.ui;

/**
 * Told about every change of the text of a text host. A change is bracketed by beginChange and
 * endChange; change is 1 for an attribute change, 2 for an insertion, 3 for a removal and 4 for a
 * move of the caret or the selection (offset and length are those of the change).
 */
public interface TextChangeListener
{
	void beginChange();

	void textChanged(TextHost source, int change, int offset, int length);

	void endChange();
}
