package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * An edit made in a sheet window is undone and redone (the "Entry" step the window
 * records before it writes).
 */
class UndoRedoTest
{
	@Test
	void entryIsUndoneAndRedone() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 1);
		Grid window = new Grid(null, book);
		window.setActiveSheet(sheet);

		UndoableEdit step = UndoableEdit.createReplace(window, "Entry");
		sheet.setNumber(0, 0, 2);

		step.undo();
		assertEquals(1.0, book.getSheet(0).getNumber(0, 0), 0);
		step.redo();
		assertEquals(2.0, book.getSheet(0).getNumber(0, 0), 0);
	}
}
