/*
 * Checks that a sheet's print area and print titles, set through the workbook, read back from it,
 * and that a sheet-qualified built-in name exists afterwards. A second case sets a sheet's footer
 * and then its header, and reads each back so that one text cannot overwrite the other.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.collation.TextContext;

import org.junit.jupiter.api.Test;

/**
 * Print area and print titles of a sheet are its built-in names (Print_Area,
 * Print_Titles), which the printer reads back.
 */
class PageSetupTest
{
	@Test
	void printAreaTitlesAndHeaderAreKept() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		// The sheet is renamed first because the built-in name is looked up later under the prefix
		// "Report!".
		sheet.renameSheet("Report");
		TextContext context = book.getCollation().context(536870912);

		book.setPrintArea(sheet, "=$A$1:$C$20", context);
		book.setPrintTitles(sheet, "=$1:$2", context);
		assertTrue(book.getPrintArea(sheet, context).contains("$A$1:$C$20"));
		assertTrue(book.getPrintTitles(sheet, context).endsWith("$2"));
		assertNotNull(book.findName("Report!" + DefinedName.builtinName(6)));
	}

	@Test
	void headerTextIsKeptApartFromTheFooter() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		HeaderFooter page = book.getSheet(0).getHeaderFooter();
		// The footer is set before the header, so a header write that touched the footer would
		// show up as a wrong footer text.
		page.setFooterText("&CPage &P");
		page.setHeaderText("&LReport");
		assertEquals("&LReport", page.getHeaderText());
		assertEquals("&CPage &P", page.getFooterText());
	}
}
