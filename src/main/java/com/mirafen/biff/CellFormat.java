package com.mirafen.biff;

/**
 * Listener that an undoable edit opens around its changes (the recalc engine hands one out with
 * createListener): open before the cells change, flush after each step, close when the edit is
 * done, dispose when the edit is dropped. refreshCells asks for the changed cells to be
 * recalculated or repainted. The attribute keys WRAP_TEXT and SELECTION_FORMAT of a cell
 * selection's format are kept here for the style code.
 */
public interface CellFormat
{
	public static final com.mirafen.collation.AttributeGroup.Key WRAP_TEXT = CellFormat2.WRAP_TEXT;
	public static final com.mirafen.collation.AttributeGroup.Key SELECTION_FORMAT = CellFormat2.SELECTION_FORMAT;

	void open();

	void flush();

	void close();

	void dispose();

	/**
	 * Refreshes the cells changed since open: values, formats and layout as asked, with the
	 * given notification flags.
	 */
	void refreshCells(boolean values, boolean formats, boolean layout, short flags) throws InterruptedException;
}
