/*
 * Exercises password protection at two levels. The first case unlocks the style of one cell and
 * protects the sheet. It checks that a format edit fails on the locked cell but passes on the
 * unlocked one, that a wrong password leaves protection on, and that the workbook password behaves
 * the same way. The other cases check that a cloned workbook and a copied sheet keep their
 * passwords.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.CellException;
import com.mirafen.collation.CopyInfo;

import org.junit.jupiter.api.Test;

/**
 * A sheet and a workbook are protected with passwords; locked cells refuse edits on a
 * protected sheet (the lock check SelectionWriter makes), unlocked cells take them.
 */
class ProtectionTest
{
	@Test
	void protectedSheetRefusesLockedCellsAndWrongPasswords() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 1);
		sheet.setNumber(0, 1, 2);
		Cell open = sheet.getCell(0, 1);
		// A new style instance takes a copy of the cell's style and is interned before it is
		// assigned, so only this cell's style reference changes.
		CellStyle2 unlocked = (CellStyle2) open.style.newInstance(new CopyInfo());
		unlocked.copy(open.style, new CopyInfo());
		unlocked.locked = false;
		open.style = book.internStyle(unlocked);

		sheet.protect(true, "secret", 0);
		assertTrue(sheet.isProtected());
		assertThrows(CellException.class, () -> sheet.setFormat(0, 0, 0, 0, (short) 1));
		sheet.setFormat(0, 1, 0, 1, (short) 1);

		assertThrows(RuntimeException.class, () -> sheet.protect(false, "wrong", 0));
		sheet.protect(false, "secret", 0);
		assertFalse(sheet.isProtected());
		// After unprotecting with the right password, the edit on the locked cell that was refused
		// before now goes through.
		sheet.setFormat(0, 0, 0, 0, (short) 1);

		book.setPassword(true, "book", 0);
		assertTrue(book.isPasswordSet());
		assertThrows(CellException.class, () -> book.setPassword(false, "other", 0));
		book.setPassword(false, "book", 0);
		assertFalse(book.isPasswordSet());
	}

	@Test
	void copiedWorkbookKeepsItsPassword() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		book.setPassword(true, "book", 0);
		Workbook copy = (Workbook) book.clone(new CopyInfo());
		assertThrows(CellException.class, () -> copy.setPassword(false, "other", 0));
		assertTrue(copy.isPasswordSet());
	}

	@Test
	void copiedSheetKeepsItsPassword() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		book.getSheet(0).protect(true, "secret", 0);
		// clearRange copies the selected sheets to the given position
		book.clearRange(1, book.getSelection());
		Sheet2 copy = book.getSheet(1);
		assertThrows(RuntimeException.class, () -> copy.protect(false, "wrong", 0));
		assertTrue(copy.isProtected());
	}
}
