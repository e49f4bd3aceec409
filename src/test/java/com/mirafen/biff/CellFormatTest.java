package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A format read over a range (Sheet2.getRenderer) is changed and written back over the
 * range, and read again from one of its cells.
 */
class CellFormatTest
{
	@Test
	void formatWrittenOverARangeIsReadBack() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		// edits run under the workbook lock, as the View takes it
		book.lock();
		Sheet2 sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 1);

		CellStyle format = sheet.getRenderer(new Range(0, 0, 1, 1));
		format.setRightAttr((short) 2);
		format.setUnderline(true);
		format.clearRange(sheet, 0, 0, 1, 1);

		CellStyle back = sheet.getRenderer(new Range(1, 1, 1, 1));
		assertEquals(2, back.getRightAttr());
		assertEquals(true, back.isUnderline());
		CellStyle outside = sheet.getRenderer(new Range(3, 3, 3, 3));
		assertEquals(0, outside.getRightAttr());
	}
}
