/*
 * Puts typed text into cells through Sheet2.evaluateCell and reads it back as a stored value,
 * display text and edit text. Numbers are stored as numbers, formulas are stored and computed, a
 * leading quote keeps digits as text, and a date with a time is checked in its edit form.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextBuffer;

import org.junit.jupiter.api.Test;

/**
 * Typed values, text and formulas go into cells (the selection's entry path,
 * Sheet2.evaluateCell) and are read back as values, display text and edit text.
 */
class CellEntryTest
{
	/**
	 * Uses the same call as typing: a null first argument, the workbook's format options, and the
	 * text wrapped in a StringSink.
	 */
	private static void enter(Sheet2 sheet, int row, int col, String text) throws Exception
	{
		sheet.evaluateCell(null, sheet.getWorkbook().getFormatOptions(), row, col, new StringSink(text));
	}

	private static String editText(Sheet2 sheet, int row, int col)
	{
		StringSink sink = new StringSink();
		// Collects the cell's edit text into a sink; for a formula this is the formula itself.
		sheet.getCellEditText(row, col, false, sink);
		return sink.toString();
	}

	@Test
	void typedValuesAndFormulasAreStored() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);

		enter(sheet, 0, 0, "12");
		enter(sheet, 0, 1, "hello");
		enter(sheet, 1, 0, "=A1*2");

		// "12" is parsed into the number 12.0, not kept as text.
		assertEquals(12.0, sheet.getNumber(0, 0), 0);
		assertTrue(sheet.getCell(0, 0).isNumber());
		assertEquals("hello", sheet.getText(0, 1));
		assertEquals(24.0, sheet.getNumber(1, 0), 0);
		TextBuffer shown = new TextBuffer();
		sheet.getCellDisplay(1, 0, false, shown);
		// The display is the computed value (A1 is 12, so 12 * 2 = 24), while the edit text at the
		// next line keeps "=A1*2".
		assertEquals("24", shown.toString());
		assertEquals("=A1*2", editText(sheet, 1, 0));

		// a quote keeps a number as text
		enter(sheet, 2, 0, "'7");
		assertTrue(sheet.getCell(2, 0).isText());
		assertEquals("7", sheet.getText(2, 0));
	}

	@Test
	void aDateWithATimeIsEditedAsTheDateThenTheTime() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);

		enter(sheet, 0, 0, "1/2/2020 10:30");
		// The four-digit year comes back with two digits, and seconds are added after the time.
		assertEquals("1/2/20 10:30:00", editText(sheet, 0, 0));
	}
}
