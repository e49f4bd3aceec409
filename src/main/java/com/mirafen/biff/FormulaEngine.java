package com.mirafen.biff;

/**
 * The recalc engine as cached formula values use it: besides the sheet events it evaluates a
 * range reference into a value holder made by createNote.
 */
public interface FormulaEngine extends SheetEvents
{
	/**
	 * Evaluates the reference as if it were in the given cell of the sheet.
	 */
	CellValue evaluate(com.mirafen.RangeRef ref, Sheet2 sheet, int row, int col, boolean copy);
}
