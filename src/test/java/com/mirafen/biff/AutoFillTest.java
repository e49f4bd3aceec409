package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Job 35: the fill handle fills the cells past a source range (SelectionWriter.fill, as the
 * fill handle tool calls it): a number series goes on, and a text is repeated.
 */
class AutoFillTest
{
	@Test
	void fillHandleExtendsASeries() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 1);
		sheet.setNumber(1, 0, 2);
		sheet.setCellText(0, 1, "x");
		Grid window = new Grid(null, book);
		window.setActiveSheet(sheet);

		SelectionWriter writer = window.editHost().getSelectionWriter();
		writer.fill(new Range(2, 0, 4, 1), new Range(0, 0, 1, 1), sheet, (short) 0, false, (short) 7);

		assertEquals(3.0, sheet.getNumber(2, 0), 0);
		assertEquals(5.0, sheet.getNumber(4, 0), 0);
		assertEquals("x", sheet.getText(4, 1));
		// the source stays
		assertEquals(1.0, sheet.getNumber(0, 0), 0);
		assertEquals("x", sheet.getText(0, 1));
	}
}
