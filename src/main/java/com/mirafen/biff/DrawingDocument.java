package com.mirafen.biff;

import com.mirafen.collation.CellArray;

/**
 * The note of a drawing object: a text document the object carries (the sheet environment makes
 * one, SheetAccess.getDocument).
 */
public interface DrawingDocument extends CellArray
{
	public String getText();

	public void setText(String text);

	/** writes pending changes of the text through to the document */
	public void flush();
}
