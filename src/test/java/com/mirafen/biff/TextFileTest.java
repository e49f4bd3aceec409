/*
 * Writes the same two-row sheet in each text format and loads it into a fresh workbook. load is
 * given only the bytes or a stream, with no format argument. The CSV case loads from a stream and
 * the others load from a byte array.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * Saves a sheet as CSV, tab text and Unicode text and loads each back.
 */
class TextFileTest
{
	private static byte[] save(SaveFormat format) throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		sheet.setCellText(0, 0, "name");
		// The comma inside this text checks that it stays in one field through a CSV save and
		// load, rather than being split into two cells.
		sheet.setCellText(0, 1, "a, b");
		sheet.setNumber(1, 0, 7);
		sheet.setNumber(1, 1, 2.5);
		return book.saveToBytes(sheet, new SaveOptions(format));
	}

	private static void assertLoadsBack(byte[] bytes) throws Exception
	{
		Workbook loaded = new Workbook();
		loaded.load(bytes);
		assertLoadsBack(loaded);
	}

	private static void assertLoadsBack(Workbook loaded)
	{
		Sheet2 sheet = loaded.getSheet(0);
		assertEquals("name", sheet.getText(0, 0));
		assertEquals("a, b", sheet.getText(0, 1));
		assertEquals(7, sheet.getNumber(1, 0), 0);
		assertEquals(2.5, sheet.getNumber(1, 1), 0);
	}

	@Test
	void csvLoadsBackFromAStream() throws Exception
	{
		Workbook loaded = new Workbook();
		loaded.load(new ByteArrayInputStream(save(SaveFormat.CSV)));
		assertLoadsBack(loaded);
	}

	@Test
	void tabTextLoadsBack() throws Exception
	{
		assertLoadsBack(save(SaveFormat.TEXT));
	}

	@Test
	void unicodeTextLoadsBack() throws Exception
	{
		assertLoadsBack(save(SaveFormat.UNICODE_TEXT));
	}
}
