/*
 * Covers list validation of cells. A rule over A1:A5 accepts a listed value and refuses an
 * unlisted one with a CellException. Clearing one cell's rule leaves it on the other cells. A rule
 * that is loaded, changed and saved again keeps its new type, operator and alert style.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mirafen.CellException;
import com.mirafen.collation.StringSink;

import org.junit.jupiter.api.Test;

/**
 * A list validation of a cell runs when a value is entered and refuses what is not in
 * its list.
 */
class DataValidationTest
{
	@Test
	void listValidationRunsOnEntry() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		DataValidation rule = new DataValidation(sheet);
		// The list is given as a quoted, comma-separated string in formula 1.
		rule.setValidationType(DataValidation.TYPE_LIST);
		rule.setFormula1Text("\"red,green,blue\"");
		rule.setErrorMessage("pick a color");
		// the cells it covers, as the reader gives them (DataValidation.addRange cuts a range out)
		Region cells = new Region();
		// The covered cells are A1:A5 (rows 0 to 4 of column 0).
		cells.addRectDefault(new Range(0, 0, 4, 0));
		rule.addRanges(cells);
		sheet.addValidation(rule);
		// findValidation returns the same rule object that was added.
		assertSame(rule, sheet.findValidation(2, 0));

		// "green" is in the list, so it is stored as text.
		sheet.evaluateCell(null, book.getFormatOptions(), 2, 0, new StringSink("green"));
		assertEquals("green", sheet.getText(2, 0));

		// "pink" is not in the list, so evaluateCell throws, and A4 stays empty at the next
		// assertion.
		assertThrows(CellException.class,
			() -> sheet.evaluateCell(null, book.getFormatOptions(), 3, 0, new StringSink("pink")));
		assertEquals("", sheet.getText(3, 0));
	}

	@Test
	void clearingOneCellKeepsTheRuleOnTheOthers() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		DataValidation rule = new DataValidation(sheet);
		rule.setValidationType(DataValidation.TYPE_LIST);
		rule.setFormula1Text("\"red,green,blue\"");
		// setValidation sets the rule over A1:A5; passing null over A3 then removes it from that
		// cell only.
		sheet.setValidation(rule, new RangeBase[] {new Range(0, 0, 4, 0)});
		sheet.setValidation(null, new RangeBase[] {new Range(2, 0, 2, 0)});
		assertEquals(null, sheet.findValidation(2, 0));
		// A1 and A5, on either side of the cleared cell, still carry the same rule object.
		assertSame(rule, sheet.findValidation(0, 0));
		assertSame(rule, sheet.findValidation(4, 0));
	}

	@Test
	void aRuleChangedAfterLoadingIsSavedAsChanged() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		DataValidation rule = new DataValidation(book.getSheet(0));
		rule.setValidationType(DataValidation.TYPE_LIST);
		rule.setFormula1Text("\"red,green,blue\"");
		book.getSheet(0).setValidation(rule, new RangeBase[] {new Range(0, 0, 4, 0)});
		Workbook loaded = new Workbook();
		// The first round trip gives a rule that was read from bytes, not built in code.
		loaded.load(book.saveToBytes(book.getSheet(0), new SaveOptions(SaveFormat.NATIVE)));

		// a list rule read from a file becomes a whole number rule that only warns
		DataValidation read = loaded.getSheet(0).findValidation(2, 0);
		// The loaded rule is changed to a whole-number rule between 1 and 10 with alert style 1.
		read.setValidationType(DataValidation.TYPE_WHOLE);
		read.setOperator(DataValidation.OP_BETWEEN);
		read.setFormula1Text("1");
		read.setFormula2Text("10");
		read.setAlertStyle(1);
		Workbook again = new Workbook();
		// The changed workbook is saved and loaded a third time, so the assertions read what was
		// written after the change.
		again.load(loaded.saveToBytes(loaded.getSheet(0), new SaveOptions(SaveFormat.NATIVE)));
		DataValidation saved = again.getSheet(0).findValidation(2, 0);
		assertEquals(DataValidation.TYPE_WHOLE, saved.getValidationType());
		assertEquals(DataValidation.OP_BETWEEN, saved.getOperator());
		assertEquals(1, saved.getAlertStyle());
	}
}
