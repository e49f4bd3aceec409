package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Sheet2.setIndexedValues sorts the rows (or columns) of a range by the given keys, a negative
 * key descending.
 */
class SortTest
{
	@Test
	void sortsARangeByItsKeys() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		String[][] rows = {{"30", "c", "2"}, {"10", "a", "1"}, {"20", "b", "1"}};
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				sheet.evaluateCell(null, book.getFormatOptions(), r, c, new com.mirafen.collation.StringSink(rows[r][c]));

		// the rows of A1:B3 by column A, ascending then descending
		sheet.setIndexedValues(0, 0, 2, 1, true, new int[] {1});
		assertEquals("10 a|20 b|30 c", text(sheet, 2));
		sheet.setIndexedValues(0, 0, 2, 1, true, new int[] {-1});
		assertEquals("30 c|20 b|10 a", text(sheet, 2));
		// the rows of A1:C3 by column C, then B descending
		sheet.setIndexedValues(0, 0, 2, 2, true, new int[] {3, -2});
		assertEquals("20 b 1|10 a 1|30 c 2", text(sheet, 3));
		// the columns of A1:C3 by row 2, then 3, then 1: 1, 10, a
		sheet.setIndexedValues(0, 0, 2, 2, false, new int[] {2, 3, 1});
		assertEquals("1 20 b|1 10 a|2 30 c", text(sheet, 3));
	}

	private static String text(Sheet2 sheet, int cols)
	{
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < 3; r++)
		{
			for (int c = 0; c < cols; c++)
				s.append(c == 0 ? (r == 0 ? "" : "|") : " ").append(sheet.getText(r, c));
		}
		return s.toString();
	}
}
