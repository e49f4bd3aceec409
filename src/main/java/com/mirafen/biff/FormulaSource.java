package com.mirafen.biff;

/**
 * A formula as read from a file, before it is bound to its cell. A shared formula (the formula
 * of a block of cells, stored once) learns the block it covers.
 */
public interface FormulaSource extends Formula
{
	/** whether the formula is the shared formula of a block of cells */
	boolean isShared();

	/**
	 * Sets the block of cells a shared formula covers.
	 */
	void setSharedRange(SheetEvents events, int firstRow, int firstCol, int lastRow, int lastCol);
}
