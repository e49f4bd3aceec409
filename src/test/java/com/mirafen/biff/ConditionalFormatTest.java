package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * A cell-value rule over a range changes the format the painter gives the cells it
 * matches (Sheet2.findStyleOverride, as PaintLayout and SheetPainter call it).
 */
class ConditionalFormatTest
{
	@Test
	void cellValueRuleMatchesOnlyLargerValues() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 20);
		sheet.setNumber(1, 0, 5);

		ConditionalRule rule = new ConditionalRule(sheet);
		rule.setRuleType((short) 1);
		rule.setOperator((short) 5);
		rule.setFirst("10", 0, 0);
		sheet.addRuleSet(new ConditionalRule[] { rule }, new RangeBase[] { new Range(0, 0, 2, 0) });
		assertEquals(1, sheet.getConditionalFormatCount());

		Cell big = sheet.getCell(0, 0);
		Cell small = sheet.getCell(1, 0);
		assertNotSame(big.style, sheet.findStyleOverride(big, 0, 0, big.style));
		assertSame(small.style, sheet.findStyleOverride(small, 1, 0, small.style));
		// outside the range nothing applies
		sheet.setNumber(4, 0, 30);
		Cell out = sheet.getCell(4, 0);
		assertSame(out.style, sheet.findStyleOverride(out, 4, 0, out.style));
	}
}
