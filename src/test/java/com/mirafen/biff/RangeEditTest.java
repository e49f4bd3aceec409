package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mirafen.collation.StringSink;

import org.junit.jupiter.api.Test;

/**
 * Inserting and deleting cells shifts them and the references to them; ranges are
 * copied and cleared.
 */
class RangeEditTest
{
	private static String editText(Sheet2 sheet, int row, int col)
	{
		StringSink sink = new StringSink();
		sheet.getCellEditText(row, col, false, sink);
		return sink.toString();
	}

	@Test
	void rowsShiftWithTheirReferencesAndRangesCopyAndClear() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		// edits run under the workbook lock, as the View takes it
		book.lock();
		Sheet2 sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 1);
		sheet.setNumber(1, 0, 2);
		sheet.setFormula(2, 0, "=A1+A2", book.getFormatOptions());

		// insert one row at row 2 (as View.editInsert(3) does): rows 2.. move down
		sheet.shiftRange(1, 0, 1048575 - 1, 16383, 1, 0, true, false, true, false, 0);
		assertEquals(2.0, sheet.getNumber(2, 0), 0);
		assertNull(sheet.getCell(1, 0));
		assertEquals("=A1+A3", editText(sheet, 3, 0));
		assertEquals(3.0, sheet.getNumber(3, 0), 0);

		// delete it again
		sheet.shiftRange(2, 0, 1048575, 16383, -1, 0, false, true, true, false, 0);
		assertEquals("=A1+A2", editText(sheet, 2, 0));

		// copy A1:A3 to C1:C3 (destination, source sheet, source, destination sheet; 6: content and formats); the formula keeps its relative references
		sheet.applyRange(new Range(0, 2, 2, 2), sheet, new Range(0, 0, 2, 0), sheet, (short) 0, false, (short) 6, false);
		assertEquals(2.0, sheet.getNumber(1, 2), 0);
		assertEquals("=C1+C2", editText(sheet, 2, 2));

		// clear the copy
		sheet.applyBlock(0, 2, 2, 2, false, (short) 0, (short) 15, true);
		assertEquals("", sheet.getText(1, 2));
		assertEquals(3.0, sheet.getNumber(2, 0), 0);
	}
}
