package com.mirafen.biff;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;
import com.mirafen.collation.StringSink;

/**
 * The value a formula evaluates to, as the recalc engine hands it out (formula.CellRange
 * implements it): a plain value (number, text, boolean, error, empty), a reference to a cell
 * (isRef), to a range (isArea) or to several ranges (isCollection), an array of values, or a
 * pending function call (isFunc).
 */
public interface CellValue
{
	boolean isEmpty();

	boolean isError();

	/** a reference to a single cell */
	boolean isRef();

	/** a reference to a rectangular range */
	boolean isArea();

	/** a reference to several ranges */
	boolean isCollection();

	/** a function call not yet evaluated */
	boolean isFunc();

	/** a value kind other than the plain values and references (arrays, tables) */
	boolean isSpecialKind();

	/** a text value */
	boolean isString();

	/** the function of a pending call */
	com.mirafen.formula.AnalysisFunction getFunc();

	/** the sheet a reference points into */
	Sheet2 getSheet();

	/** first row of a reference */
	int getTop();

	/** first column of a reference */
	int getLeft();

	int getRowCount();

	int getColumnCount();

	/**
	 * Writes the bounds of a reference into the range.
	 */
	void getRange(Range range);

	/**
	 * The ranges of a reference as a range list.
	 */
	Region getRanges();

	/**
	 * Adds the ranges of a reference to the list; false when the value is no reference.
	 */
	boolean copyTo(Region ranges);

	/**
	 * The values as an array block (one value for a plain value).
	 */
	ArrayBlock toBlock();

	/**
	 * The value at an index of the values of a reference or an array; with flatten the values
	 * are taken row by row.
	 */
	Cell valueAt(int index, boolean flatten, boolean copy);

	/**
	 * Like valueAt; local counts only the cells of the formula's own sheet.
	 */
	Cell getCell(int index, boolean local, boolean copy);

	/**
	 * Number of values valueAt reaches.
	 */
	int sizeFor(boolean flatten, boolean copy);

	int getCount(boolean local, boolean copy);

	/** true when the value at the index is set */
	boolean isSetAt(int index);

	/** the value's type code (the error code of an error) */
	short getValue();

	int getFlags();

	void appendTo(StringSink sink);

	void setFrom(StringSink text);

	void setText(String text);

	void clearText();

	void writeNumber(double value) throws com.mirafen.CellException;

	void setValue(CellValue value);

	void assign(CellValue value);

	void copyFrom(CellValue value);

	/** back to an empty value */
	void reset();

	/**
	 * True for a value whose text is made on demand (the result of a HYPERLINK formula, a
	 * function call not yet evaluated): evaluateInto writes it.
	 */
	boolean isLazy();

	/**
	 * Writes the text of the value into the sink.
	 */
	void evaluateInto(StringSink sink);

	/**
	 * True for a reference that covers more than one value in the given orientation (by rows
	 * when byRows, else by columns): it fills several rows of a chart's data (fillRow).
	 */
	boolean isActiveIn(boolean byRows);

	/**
	 * Fills rows (a NestedArray of NestedArrays of collation.Cell) with the values of the
	 * reference, columnCount values a row: with vertical each column of the reference gives a
	 * row, else each row; byRows is the orientation isActiveIn was asked with.
	 */
	void fillRow(com.mirafen.collation.NestedArray rows, int columnCount, boolean vertical, boolean byRows);
}
