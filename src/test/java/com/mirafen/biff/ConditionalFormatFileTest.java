package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.textlayout.ColorIndex;

import org.junit.jupiter.api.Test;

/**
 * A cell-value rule with a bold font and a fill, saved as BIFF8 and loaded again, keeps its range,
 * its condition and its format.
 */
class ConditionalFormatFileTest
{
	@Test
	void ruleLoadsBack() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		ConditionalRule rule = new ConditionalRule(sheet);
		rule.setRuleType((short) 1);
		rule.setOperator((short) 5);
		rule.setFirst("10", 0, 0);
		// bold, as the rule's format keeps it
		rule.setUnderlined(true);
		rule.setDistributed(true);
		rule.setBold(true);
		// a solid fill of palette colour 10
		rule.setVertical(true);
		rule.setTextAlign((byte) 1);
		rule.setTrimmed(true);
		rule.setRightBorderRange(new ColorIndex(10));
		rule.setAngled(true);
		sheet.addRuleSet(new ConditionalRule[] { rule }, new RangeBase[] { new Range(0, 0, 2, 0) });

		Workbook loaded = new Workbook();
		loaded.load(book.saveToBytes(sheet, new SaveOptions(SaveFormat.NATIVE)));
		Sheet2 read = loaded.getSheet(0);
		assertEquals(1, read.getConditionalFormatCount());
		ConditionalRuleSet set = read.getConditionalFormat(0);
		assertEquals(2, set.getRange(0).getLastRow());
		ConditionalRule back = set.getRule(0);
		assertEquals(5, back.getOperator());
		assertEquals("10", back.evaluateFirst(0, 0));
		read.setNumber(0, 0, 20);
		read.setNumber(1, 0, 5);
		Cell big = read.getCell(0, 0);
		Cell small = read.getCell(1, 0);
		CellStyle2 style = read.findStyleOverride(big, 0, 0, big.style);
		assertTrue(style.format.bold);
		assertEquals(10, style.patternBackground.getIndex());
		assertSame(small.style, read.findStyleOverride(small, 1, 0, small.style));
	}
}
