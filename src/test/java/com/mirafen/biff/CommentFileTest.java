/*
 * Adds a note shape for row 2, column 1 to the drawing layer with an author and text. The workbook
 * is round-tripped through BIFF8 bytes, and the loaded sheet must find the note by its cell.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.drawing.TextShape;
import com.mirafen.textlayout.Rect;

import org.junit.jupiter.api.Test;

/**
 * A cell comment saved as BIFF8 and loaded again is found by its cell with its text.
 */
class CommentFileTest
{
	@Test
	void commentLoadsBack() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		TextShape note = (TextShape) sheet.getCurrentState().addShape((short) 25, new Rect(10, 10, 110, 60));
		note.setNoteRow((short) 2);
		note.setNoteColumn((short) 1);
		note.setAuthor("Ann");
		note.state = 4;
		note.setText("check this");

		Workbook loaded = new Workbook();
		loaded.load(book.saveToBytes(sheet, new SaveOptions(SaveFormat.NATIVE)));
		Sheet2 read = loaded.getSheet(0);
		assertEquals("check this", read.getCellNote(2, 1));
		// With row and column swapped, no note is found and the result is an empty string, not
		// null.
		assertEquals("", read.getCellNote(1, 2));
	}
}
