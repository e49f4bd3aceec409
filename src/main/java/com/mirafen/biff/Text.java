package com.mirafen.biff;

/**
 * A text area a region record carries over cells (a hyperlink, a text box); the sheet asks the
 * records at a cell for the text area that contains it.
 */
public interface Text
{
	boolean contains(int row, int col);
}
