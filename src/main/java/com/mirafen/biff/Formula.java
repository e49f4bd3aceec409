package com.mirafen.biff;

/**
 * A compiled formula as the sheet keeps it for a cell, a conditional format rule or a data
 * validation; the formula engine makes them (formula.FormulaCell). Copying a formula to another
 * place goes through a CopyContext so its references follow the copy.
 */
public interface Formula
{
	/**
	 * A copy of the formula for the place the context copies to.
	 */
	Formula copyFor(CopyContext context);

	/**
	 * Like copyFor, for a rule or validation that is copied with its sheet.
	 */
	Formula copyTo(CopyContext context);

	/**
	 * This formula when it can be shared at the place the context copies to, otherwise a
	 * shared copy of it.
	 */
	Formula resolveFor(CopyContext context);

	/**
	 * Drops the formula from the engine's tables; it is not used afterwards.
	 */
	void release();

	/**
	 * True for a formula whose result is a HYPERLINK function call: the cell then shows the
	 * link's text and follows its address.
	 */
	boolean isHyperlinkFormula();

	/**
	 * Makes the formula the array formula of the block firstRow..lastRow, firstCol..lastCol
	 * (entered over the block at once).
	 */
	void setArrayRange(SheetEvents events, int firstRow, int firstCol, int lastRow, int lastCol);
}
