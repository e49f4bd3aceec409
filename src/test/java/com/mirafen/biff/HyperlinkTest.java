package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.collation.TextBuffer;

import org.junit.jupiter.api.Test;

/**
 * A HYPERLINK formula shows its friendly name and is known as a link cell (code -1)
 * where the window asks for the link under the pointer.
 */
class HyperlinkTest
{
	@Test
	void hyperlinkFormulaShowsNameAndGivesLink() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		sheet.setFormula(0, 0, "=HYPERLINK(\"http://example.com/a\",\"site\")", book.getFormatOptions());

		TextBuffer shown = new TextBuffer();
		sheet.getCellDisplay(0, 0, true, shown);
		assertEquals("site", shown.toString());
		assertEquals(-1, sheet.getCellCode(0, 0));
	}
}
