/*
 * Sets column widths and row heights over inclusive index runs, and hides and then shows rows. It
 * checks that only the given indices change while their neighbours keep their sizes. Finally, a
 * new default width changes unsized columns but not the column that was sized explicitly.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Column widths, row heights, hidden rows and the default width of a sheet.
 */
class RowColumnSizeTest
{
	@Test
	void sizesAndHiddenRowsAreKeptPerRun() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		// Column 10 is never sized explicitly, so its width stands for the sheet default both
		// before and after setColumnDefault.
		int standard = sheet.getColumnSize(10);

		sheet.setColumnSize(2, 3, 3000, false);
		assertEquals(3000, sheet.getColumnSize(2));
		assertEquals(3000, sheet.getColumnSize(3));
		assertEquals(standard, sheet.getColumnSize(4));

		sheet.setRowSize(4, 4, 600, false, false);
		assertEquals(600, sheet.getRowSize(4));
		assertEquals(sheet.getRowSize(3), sheet.getRowSize(5));

		sheet.setRowFlags(6, 7, true);
		assertTrue(sheet.isRowHidden(6));
		assertTrue(sheet.isRowHidden(7));
		assertFalse(sheet.isRowHidden(8));
		sheet.setRowFlags(6, 7, false);
		assertFalse(sheet.isRowHidden(6));

		sheet.setColumnDefault(1000);
		assertEquals(1000, sheet.getColumnSize(10));
		assertEquals(3000, sheet.getColumnSize(2));
	}
}
