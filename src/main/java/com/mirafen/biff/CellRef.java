package com.mirafen.biff;

/**
 * A reference the recalc engine parsed or made (a cell, a range, an array of values): a compiled
 * reference formula (formula.FormulaCell implements it). It is evaluated through
 * SheetEvents.lookup and formatted through SheetEvents.formatRef.
 */
public interface CellRef
{
	/**
	 * The reference for the place the context copies to.
	 */
	CellRef copyWith(CopyContext context);

	CellRef copyFor(CopyContext context);

	/**
	 * Writes the bounds of a single-range reference into the range; false for anything else.
	 */
	boolean getRange(Range range);

	boolean toRange(Range range);
}
