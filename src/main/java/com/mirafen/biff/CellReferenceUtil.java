/*
 * Builds A1-style reference text (column letters, one-based row numbers, optional '$' marks,
 * sheet-qualified areas) into a StringSink, and checks rows, columns, areas and small code values
 * against fixed limits. Any failed check throws ReferenceException with BAD_RANGE. The writers
 * build on each other: appendSheetArea writes the sheet name and '!' and then calls appendArea.
 * appendArea writes one or two corners through appendBounds, which uses appendColumnLetters and
 * appendRowNumber.
 */
package com.mirafen.biff;

public class CellReferenceUtil extends com.mirafen.collation.ReferenceBase
{
	private static class ReferenceFactory implements Factory
  {
  }

  private static Factory factory = new ReferenceFactory();

	/**
	 * Builds the copy info from the current states of both sheets, then registers the two sheets
	 * on it before returning it.
	 */
	public static com.mirafen.collation.CopyInfo createLink(Sheet2 sheet1, Sheet2 sheet2)
	{
		com.mirafen.collation.CopyInfo performer = com.mirafen.drawing.CellRefUtil.createCopyInfo(sheet1.getCurrentState(), sheet2.getCurrentState());
		performer.register(sheet1, sheet2);

		return performer;
	}

	/**
	 * The one flag drives both '$' marks, so row 2, column 1 gives "$B$3" when it is true and "B3"
	 * when it is false.
	 */
	public static String formatRange(int startXUnit, int startYUnit, boolean forceRowNumberFormat)
	{
		com.mirafen.collation.StringSink buffer =
			new com.mirafen.collation.StringSink();
		appendRange(startXUnit, startYUnit, forceRowNumberFormat, forceRowNumberFormat, buffer);
		return buffer.toString();
	}

	/**
	 * The first int is the zero-based row and the second the zero-based column. The column is
	 * written before the row, and each flag, when true, puts a '$' in front of its part.
	 */
	public static void appendRange(int startXUnit, int startYUnit, boolean relativeRow, boolean relativeColumn,
		com.mirafen.collation.StringSink buffer)
  {
    if (relativeColumn)
    {
    	buffer.append('$');
    }
    appendColumnLetters(startYUnit, buffer);
    if (relativeRow)
    {
    	buffer.append('$');
    }
    appendRowNumber(startXUnit, buffer);
  }

  /**
   * Writes one corner of an area. A part the area spans whole is left out together with its '$',
   * so a corner may show only the row number or only the column letters.
   */
  private static void appendBounds(int endRowValid, int endColValid, boolean startRowRelative, boolean startColRelative,
  	boolean wholeRow, boolean wholeColumn, 
    com.mirafen.collation.StringSink buffer)
	{
  	if (wholeColumn == false)
  	{
  		if (startColRelative)
    	{
    		buffer.append('$');
    	}
	    appendColumnLetters(endColValid, buffer);
  	}
    if (wholeRow == false)
    {
	    if (startRowRelative)
	    {
	    	buffer.append('$');
	    }
	    appendRowNumber(endRowValid, buffer);
    }
  }

	public static void appendArea(int endRowValid, int endColValid, int startXUnit, int startYUnit,
		boolean startRowRelative, boolean startColRelative, boolean endRowRelative, boolean endColRelative,
    boolean noColon, com.mirafen.collation.StringSink buffer)
	{
		// wholeRow holds when the first row is 0 and the second is 1073741823, and wholeColumn
		// when the first column is 0 and the second is 32767. Both corners receive the same flags,
		// so both drop the same part.
		boolean wholeRow = endRowValid == 0 && startXUnit == 1073741823;
		boolean wholeColumn = endColValid == 0 && startYUnit == 32767;

		appendBounds(endRowValid, endColValid, startRowRelative, startColRelative, wholeRow, wholeColumn, buffer);

		// The colon and second corner are written when the corners differ in row or column, or
		// when noColon is true. With equal corners and noColon false only one cell is written,
		// e.g. (2, 1, 2, 1) gives "B3".
		if (startXUnit != endRowValid || startYUnit != endColValid || noColon)
		{
		  buffer.append(':');
			appendBounds(startXUnit, startYUnit, endRowRelative, endColRelative, wholeRow, wholeColumn, buffer);
		}
	}

	public static void appendSheetArea(Sheet2 sheet, int endRowValid, int endColValid, int startXUnit, int startYUnit,
		boolean startRowRelative, boolean startColRelative, boolean endRowRelative, boolean endColRelative,
		boolean noColon, com.mirafen.collation.StringSink buffer)
	{
		String name = sheet.getName();

		// The font object obtained from the workbook's collation decides whether the name needs
		// quoting, and appendSheetName then writes the name through it.
		com.mirafen.collation.FallbackFont font = com.mirafen.collation.FallbackFont.getInstance(sheet.getWorkbook().getCollation());
		boolean quote = font.needsQuotes(name);
		if (quote)
		{
		  // (char) 39 is the apostrophe that wraps a quoted name, giving text such as 'Q1
		  // Data'!A1:B2.
		  buffer.append((char) 39);
		}

		buffer.appendSheetName(font, sheet.getName(), quote);

		if (quote)
		{
		  buffer.append((char) 39);
		}
		
		buffer.append('!');
		appendArea(endRowValid, endColValid, startXUnit, startYUnit, startRowRelative, startColRelative, endRowRelative, endColRelative, noColon, buffer);
	}

	public static void appendRowNumber(int endRowValid, com.mirafen.collation.StringSink buffer)
	{
		buffer.append(endRowValid + 1);
	}

	/**
	 * Writes the column in bijective base 26. The last letter is appended first, and each earlier
	 * letter is inserted at the starting offset while value / 26 - 1 stays non-negative. Trace: 0
	 * gives A and 25 gives Z. 27 appends B, then inserts A, giving "AB". 702 gives A, A, A, making
	 * "AAA".
	 */
	public static void appendColumnLetters(int endColValid, com.mirafen.collation.StringSink buffer)
	{
		int offset = buffer.length;
		buffer.append((char) ('A' + (endColValid % 26)));
		while ((endColValid = endColValid / 26 - 1) >= 0)
		{
		  buffer.insertChar((char) ('A' + (endColValid % 26)), offset);
		}
	}

	public static void checkRow(int row) throws ReferenceException
  {
		// Rows are limited to 0 to 1048575, and checkCellRange applies the same limit to its row
		// argument.
		if (row < 0 || row > 1048575)
		{
      throw new ReferenceException(ReferenceException.BAD_RANGE);
		}
  }

	/**
	 * Requires 0 <= row1 <= row2 <= 1048575; the ordering check also keeps row2 non-negative.
	 */
	public static void checkRowRange(int row1, int row2) throws ReferenceException
  {
		if (row1 < 0 || row2 > 1048575 || row1 > row2)
		{
			throw new ReferenceException(ReferenceException.BAD_RANGE);
		}
  }

	/**
	 * Accepts only 0, 1 and 2.
	 */
	public static void checkFlag(short value) throws ReferenceException
  {
	  if (value < 0 || value > 2)
		{
      throw new ReferenceException(ReferenceException.BAD_RANGE);
		}
  }

  /**
   * The upper bound is 7 in both cases; the lower bound is -7 when skipLevel is true and 0
   * otherwise.
   */
  public static void checkLevel(int value, boolean skipLevel) throws ReferenceException
  {
    if (value > 7 || value < (skipLevel ? -7 : 0))
    {
      throw new ReferenceException(ReferenceException.BAD_RANGE);
    }
  }

  /**
   * Accepts column 0..16383 and row 0..1048575, both inclusive.
   */
  public static void checkCellRange(int col, int row) throws ReferenceException
  {
    if (col < 0 || col > 16383 ||
        row < 0 || row > 1048575)
    {
      throw new ReferenceException(ReferenceException.BAD_RANGE);
    }
  }

	public static void checkColumn(int endColValid) throws ReferenceException
  {
		if (endColValid < 0  || endColValid > 16383)
    {
      throw new ReferenceException(ReferenceException.BAD_RANGE);
    }
  }

	/**
	 * The first pair is the top-left corner and the second pair the bottom-right. Only the outer
	 * bounds are tested directly, and the ordering test that follows keeps the other two values in
	 * range.
	 */
	public static void checkArea(int endRowValid, int endColValid, int startXUnit, int startYUnit) throws ReferenceException
  {
		if (endRowValid < 0 || startXUnit > 1048575
			  || endColValid < 0 || startYUnit > 16383)
		{
      throw new ReferenceException(ReferenceException.BAD_RANGE);
		}

		if (endRowValid > startXUnit || endColValid > startYUnit)
		{
      throw new ReferenceException(ReferenceException.BAD_RANGE);
		}
  }

	/**
	 * Requires 0 <= index <= count <= 1048575.
	 */
	public static void checkSpan(int index, int count) throws ReferenceException
  {
	  if (index < 0 || count > 1048575 ||
	  	index > count)
	  {
      throw new ReferenceException(ReferenceException.BAD_RANGE);
	  }
	}

	/**
	 * Accepts codes 1 to 4.
	 */
	public static void checkCode(short code) throws ReferenceException
	{
		if (code < 1 || code > 4)
		{
      throw new ReferenceException(ReferenceException.BAD_RANGE);
		}
	}


	/** the cell reference, as appendRange writes it */
	public static void appendCellRef(int row, int col, boolean absoluteRow, boolean absoluteColumn,
		com.mirafen.collation.StringSink buffer)
	{
		appendRange(row, col, absoluteRow, absoluteColumn, buffer);
	}

	/**
	 * Gives the same output as appendCellRef, since both pass their arguments straight to
	 * appendRange.
	 */
	public static void appendCell(int row, int col, boolean absoluteRow, boolean absoluteColumn,
		com.mirafen.collation.StringSink buffer)
	{
		appendRange(row, col, absoluteRow, absoluteColumn, buffer);
	}
}
