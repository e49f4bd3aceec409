package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.drawing.Sheet;
import com.mirafen.drawing.TextShape;
import com.mirafen.textlayout.Rect;

import org.junit.jupiter.api.Test;

/**
 * A cell comment (a note text box on the drawing layer, as the BIFF reader makes it)
 * is found by its cell.
 */
class CommentTest
{
	@Test
	void commentIsFoundByItsCell() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		Sheet layer = sheet.getCurrentState();
		TextShape note = (TextShape) layer.addShape((short) 202, new Rect(10, 10, 110, 60));
		note.setNoteRow((short) 2);
		note.setNoteColumn((short) 1);
		note.state = 4;
		note.setText("check this");

		assertEquals("check this", sheet.getCellNote(2, 1));
		assertEquals("", sheet.getCellNote(1, 2));
	}
}
