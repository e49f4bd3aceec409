package com.mirafen.editor;

/**
 * Told about every change of the text of a rich text editor: change is 1 for an attribute change,
 * 2 for an insertion, 3 for a removal and 4 for a move of the caret or the selection (offset and
 * length are those of the change).
 */
public interface TextChangeListener
{
	void textChanged(TextHost source, int change, int offset, int length);
}
