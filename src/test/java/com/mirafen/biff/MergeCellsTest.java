package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Cells are merged into a block that any of its cells finds, and unmerged.
 */
class MergeCellsTest
{
	@Test
	void mergedBlockIsFoundFromEachCell() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		// edits run under the workbook lock, as the View takes it
		book.lock();
		Sheet2 sheet = book.getSheet(0);
		sheet.mergeCells(1, 1, 2, 3, false);

		Range block = sheet.getMergedRange(2, 3);
		assertNotNull(block);
		assertEquals(1, block.getFirstRow());
		assertEquals(1, block.getFirstCol());
		assertEquals(2, block.getLastRow());
		assertEquals(3, block.getLastCol());
		assertNull(sheet.getMergedRange(3, 3));
		assertEquals(1, sheet.getMergedRegionCount());

		sheet.removeMergedRegion(sheet.getMergedRegion(0));
		assertNull(sheet.getMergedRange(2, 3));
	}
}
