package com.mirafen.biff;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.CollationResult;

/**
 * The recalc engine as the workbook and its sheets see it (formula.CalcEngine implements it):
 * it makes formula cells, parses, evaluates and formats formulas, hands out edit listeners,
 * link loaders and reference handles, and is told when sheets are inserted, removed or moved and
 * when defined names change.
 */
public interface SheetEvents
{
	/** true while a recalculation runs */
	boolean isRecalculating();

	/** a change stamp for a new workbook */
	ChangeStamp createStamp(Workbook book);

	/** the listener an undoable edit of the workbook opens around its changes */
	CellFormat createListener(Workbook book);

	/** like createListener, for an edit of the given sheets only */
	CellFormat createRangeListener(Workbook book, RangeSet sheets);

	/** the loader of the link records of a BIFF file */
	SheetLoader createLoader(Workbook book, short version, boolean embedded);

	/** a formula cell for a cell read from a file */
	Cell createFormulaCell(Sheet2 sheet, CellStyle2 style, int row, int col, FormulaSource formula);

	/** an empty value holder */
	CellValue createValue();

	/** an empty value holder for cached results */
	CellValue createNote();

	/** a reference for the values of an array */
	CellRef create(ArrayBlock values);

	/** a reference to a range of a sheet of the book, given by the sheet's index */
	CellRef resolve(Sheet2 sheet, int sheetIndex, Range range);

	/** evaluates a reference */
	CellValue lookup(CellRef ref, Sheet2 sheet, int row, int col, boolean copy);

	/** evaluates a formula as if it were in the given cell */
	CellValue evaluate(Formula formula, Sheet2 sheet, int row, int col, boolean copy);

	/** parses the text of a reference or formula as if it were in the given cell */
	CellRef parse(String text, Workbook book, Sheet2 sheet, int row, int col, int flags, Sheet2 base,
			CollationResult result);

	/** parses formula text as if it were entered in the given cell */
	Expression parse(String text, Sheet2 sheet, int row, int col, boolean array,
			com.mirafen.collation.TextContext context) throws com.mirafen.CellException;

	/** compiles formula text (a defined name's value) as if it were entered in the given cell */
	Formula compile(String text, Workbook book, Sheet2 sheet, int row, int col, int flags, Sheet2 base,
			com.mirafen.collation.TextContext context) throws com.mirafen.CellException;

	/** the text of a reference as if it were in the given cell */
	com.mirafen.collation.StringSink formatRef(CellRef ref, Workbook book, Sheet2 sheet, int row, int col,
			CollationResult result);

	/** runs a pivot formula over the parsed items */
	void applyFormula(com.mirafen.pivot.Cell target, Sheet2 canvas, com.mirafen.pivot.SheetFormulaParser parser);

	/** a handle for a range of no particular sheet */
	RefSource rangeRef(Range range);

	/** a handle for a range of a sheet of a book */
	RefSource sheetRangeRef(Sheet2 sheet, Workbook book, Range range);

	/** a handle for a defined name */
	RefSource nameRef(DefinedName name);

	/** a handle for a name of another book */
	RefSource externalNameRef(Workbook book, Workbook external, DefinedName name);

	/** formulas using the name resolve it again */
	void invalidateName(DefinedName name);

	/** sheets are about to be inserted */
	void beginInsert();

	/** sheets are about to be removed */
	void beginRemove();

	/** count sheets were inserted (count > 0) or removed (count < 0) at first..last */
	void sheetsChanged(Workbook book, int first, int last, int count);

	/** sheets of source now stand in target at the given positions */
	void sheetsMoved(Workbook source, Workbook target, Sheet2[] sheets);

	/** the sheets of the book were put in a new order */
	void sheetsReordered(Workbook book, int[] order);
}
