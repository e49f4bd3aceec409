package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.CellException;

import org.junit.jupiter.api.Test;

/**
 * A defined name is created, found, used in a formula and deleted.
 */
class DefinedNameTest
{
	@Test
	void nameIsDefinedUsedAndDeleted() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		sheet.renameSheet("Data");
		sheet.setNumber(0, 0, 21);

		book.setName("Total", "=Data!$A$1", null, 0, 0);
		DefinedName name = book.findName("Total");
		assertNotNull(name);
		assertEquals("Data!$A$1", book.getNameText("Total", 0, 0).replace("=", ""));

		sheet.setFormula(1, 0, "=Total*2", book.getFormatOptions());
		assertEquals(42.0, sheet.getNumber(1, 0), 0);

		// a deleted name keeps its entry for the formulas that use it, without a value
		book.deleteName("Total");
		assertNull(book.findName("Total").value);
		book.recalculate();
		assertTrue(sheet.getCell(1, 0).isError());
		assertThrows(CellException.class, () -> book.deleteName("Other"));
	}
}
