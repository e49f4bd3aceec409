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

	/** the text of a formula as typed at the given cell (a rule, a name's value) */
	com.mirafen.collation.StringSink decompile(Formula formula, Workbook book, Sheet2 sheet, int row, int col,
			com.mirafen.collation.FormatOptions options);

	/** like decompile: the text of a data validation formula */
	com.mirafen.collation.StringSink formatFormula(Formula formula, Workbook book, Sheet2 sheet, int row,
			int col, com.mirafen.collation.FormatOptions options);

	/** like decompile: the text of a cell's formula */
	com.mirafen.collation.StringSink render(Formula formula, Workbook book, Sheet2 sheet, int row, int col,
			com.mirafen.collation.FormatOptions options);

	/** compiles formula text as if it were entered in the given cell (a validation formula) */
	Formula parseFormula(String text, Workbook book, Sheet2 sheet, int row, int col, int flags, Sheet2 base,
			com.mirafen.collation.FormatOptions options) throws com.mirafen.CellException;

	/**
	 * Parses the reference at the parser's position (a cell edit that is only a reference); the
	 * sheet indexes it names go into indexes. Text that does not parse is refused.
	 */
	CellRef parseReference(com.mirafen.collation.StringParser parser, Workbook book, Sheet2 sheet, int row,
			int col, int flags, short[] indexes, com.mirafen.collation.FormatOptions options) throws ReferenceException;

	/** a reference for text that parsed as no reference (a name typed in a cell), or null */
	CellRef resolveReference(com.mirafen.collation.Cell text);

	/** the factory of the formula cells the sheets make */
	Cell.CellFactory getCellFactory();

	/** every formula is recalculated on the next recalculation */
	void invalidate();

	/**
	 * A range was moved or copied: the formulas that refer to the source range
	 * srcTop..srcBottom, srcLeft..srcRight of the sheets srcSheet1..srcSheet2 of srcBook follow
	 * it to the destination range of dstBook.
	 */
	void onRangeMoved(Workbook srcBook, int srcSheet1, int srcSheet2, int srcTop, int srcLeft, int srcBottom,
			int srcRight, Workbook dstBook, int dstSheet1, int dstSheet2, int dstTop, int dstLeft, int dstBottom,
			int dstRight, int options);

	/** the cell got a new formula: it and the formulas that depend on it are recalculated */
	void recalcRange(Sheet2 sheet, int row, int col);

	/** the copies of the sheets of source now stand in target (a sheet copied with its cells) */
	void remapSheets(Workbook source, Workbook target, Sheet2[] copies);

	/** ends a block of changes: pending index rebuilds and selection refreshes are done */
	void endEvents();

	/**
	 * Keeps the formula and the engine entries it refers to (sheet links and spans, names)
	 * through the engine's running mark-and-sweep pass or link numbering (Workbook.rebuild).
	 */
	void markUsed(Formula formula);
}
