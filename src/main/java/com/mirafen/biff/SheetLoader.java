package com.mirafen.biff;

/**
 * Receives the link records of a BIFF workbook while it is read (external books, external
 * sheets and names, shared formulas) and resolves them once the globals or a sheet are read.
 * The formula engine's codec implements it; the reader gets one from SheetEvents.createLoader.
 */
public interface SheetLoader
{
	/**
	 * BOOKEXT-like version stamp of the file that wrote the links.
	 */
	void setVersionInfo(short first, short second);

	/**
	 * One SUPBOOK record: the book itself (selfReference), an add-in pseudo book, or an
	 * external book with its file name and sheet names.
	 */
	void addSupportingBook(boolean selfReference, boolean addIn, String fileName, String[] sheetNames)
			throws Exception;

	/**
	 * Entry index of count of an EXTERNSHEET record: the supporting book and its first and last
	 * sheet.
	 */
	void addExternSheet(int count, int index, int book, short firstSheet, short lastSheet) throws Exception;

	/**
	 * An EXTERNNAME record of the last supporting book.
	 */
	void addExternName(String name, boolean builtIn, int sheetIndex) throws Exception;

	void setLinkPath(String path);

	void setLinkFile(String file);

	void setLinkSheet(String sheet);

	/**
	 * Reads the cached values of an external book from the current record.
	 */
	void readExternalData(RecordReader reader) throws Exception;

	/**
	 * The shared or array formula stored under the given index.
	 */
	FormulaSource lookupFormula(int index, int flags) throws Exception;

	/**
	 * Reads the token bytes of a formula (length bytes of tokens, available bytes with its extra
	 * data, from offset) into the formula they stand for, relative to the cell row, col of the
	 * sheet.
	 */
	FormulaSource parseFormula(byte[] buffer, int offset, int length, int available, Sheet2 sheet,
			int row, int col, int flags) throws Exception;

	/**
	 * A range reference read from formula bytes (pivot cache sources): the range the parsed
	 * formula refers to.
	 */
	SheetRange createRangeRef(byte[] buffer, int offset, int length, int count, Sheet2 sheet,
			int row, int col, int flags) throws Exception;

	/**
	 * Ends the workbook globals: the links are resolved against the sheets now known.
	 */
	void finishGlobals() throws Exception;

	/**
	 * Ends one sheet: its shared formulas are bound to their cells.
	 */
	void finishSheet(Sheet2 sheet) throws Exception;
}
