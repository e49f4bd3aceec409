/*
 * Registers a table over a header row and three data rows, then evaluates SUM over structured
 * references. A named column gives only its data cells, and the table name alone gives its data
 * body without the header.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.RangeRef;

import org.junit.jupiter.api.Test;

/**
 * A table of a sheet (header row and data) is referred to by name and column in a
 * formula.
 */
class StructuredTableTest
{
	@Test
	void formulaSumsATableColumn() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		sheet.setCellText(0, 0, "Item");
		sheet.setCellText(0, 1, "Price");
		for (int row = 1; row <= 3; row++)
		{
			sheet.setCellText(row, 0, "item" + row);
			sheet.setNumber(row, 1, row * 10);
		}
		sheet.getTableList().addTable("Sales", new RangeRef(0, 0, 3, 1, sheet));

		sheet.setFormula(5, 1, "=SUM(Sales[Price])", book.getFormatOptions());
		// The prices 10, 20 and 30 sum to 60; the header text Price is not counted.
		assertEquals(60.0, sheet.getNumber(5, 1), 0);
	}

	@Test
	void aTableNamedAloneIsItsData() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		sheet.setCellText(0, 0, "Price");
		for (int row = 1; row <= 3; row++)
			sheet.setNumber(row, 0, row * 10);
		sheet.getTableList().addTable("Sales", new RangeRef(0, 0, 3, 0, sheet));

		sheet.setFormula(5, 1, "=SUM(Sales)+1", book.getFormatOptions());
		// 10+20+30 is 60, plus 1 gives 61.
		assertEquals(61.0, sheet.getNumber(5, 1), 0);
	}
}
