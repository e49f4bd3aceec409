/*
 * Builds a three-column table and checks that a structured reference to an existing column sums
 * its data, while an unknown column name evaluates to #REF!.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.RangeRef;

import org.junit.jupiter.api.Test;

/**
 * A structured reference to a column its table does not have is #REF!, not the whole table.
 */
class TableColumnRefTest
{
	@Test
	void anUnknownColumnIsARefError() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		String[] headers = {"Item", "Price", "Qty"};
		for (int col = 0; col < 3; col++)
		{
			sheet.setCellText(0, col, headers[col]);
			for (int row = 1; row <= 3; row++)
				sheet.setNumber(row, col, row * 10 + col);
		}
		sheet.getTableList().addTable("Sales", new RangeRef(0, 0, 3, 2, sheet));

		sheet.setFormula(5, 1, "=SUM(Sales[Qty])", book.getFormatOptions());
		// Qty is column 2, so its rows hold 12, 22 and 32, which sum to 66.
		assertEquals(66.0, sheet.getNumber(5, 1), 0);
		sheet.setFormula(5, 2, "=SUM(Sales[Nope])", book.getFormatOptions());
		assertEquals("#REF!", sheet.getText(5, 2));
	}
}
