/*
 * Takes a workbook through changes to its sheet list: growing to three sheets, inserting one at
 * index 1, renaming, moving the selected sheet to the front and removing it. At each step it
 * checks the identity of the Sheet2 objects, not just the counts.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mirafen.CellException;

import org.junit.jupiter.api.Test;

/**
 * A workbook and its sheets: add, insert, move, rename and remove sheets.
 */
class SheetListTest
{
	@Test
	void sheetsAreAddedMovedRenamedAndRemoved() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		book.setSheetCount(3);
		assertEquals(3, book.getSheetCount());
		Sheet2 first = book.getSheet(0);
		Sheet2 third = book.getSheet(2);

		book.insertSheets(1, 1);
		assertEquals(4, book.getSheetCount());
		assertSame(first, book.getSheet(0));
		assertSame(third, book.getSheet(3));

		third.renameSheet("Data");
		assertSame(third, book.findSheet("Data"));
		// Renaming to "DATA" fails while "Data" exists, so sheet names clash regardless of case.
		assertThrows(CellException.class, () -> first.renameSheet("DATA"));

		// the window's selected sheets move: the last sheet goes to the front
		SelectionModel selection = book.getSelection();
		selection.setActiveIndex(3);
		selection.deactivate();
		book.moveSheets(0, selection);
		assertSame(third, book.getSheet(0));
		assertEquals(0, book.indexOf(third));

		book.removeSheets(0, 1);
		assertEquals(3, book.getSheetCount());
		assertEquals(null, book.findSheet("Data"));
		// Removing all three remaining sheets from index 0 is refused with a CellException.
		assertThrows(CellException.class, () -> book.removeSheets(0, 3));
	}
}
