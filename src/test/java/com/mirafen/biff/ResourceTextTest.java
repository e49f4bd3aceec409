package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mirafen.CellException;
import com.mirafen.collation.CollationSource;
import com.mirafen.pattern.PatternTable;
import com.mirafen.resources.workbook.WorkbookDefaults;

import org.junit.jupiter.api.Test;

/**
 * The resource tables answer their ids with the (empty) texts they keep, and an error
 * of the model carries its resource text.
 */
class ResourceTextTest
{
	@Test
	void tablesAnswerTheirIdsWithTheirTexts() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		CollationSource source = book.getCollation();
		assertEquals("", ErrorMessages.forContext(source).getMessage(1073741853));
		assertEquals("", PatternTable.obtain(source).format(1073741878, "3"));
		assertEquals("", WorkbookDefaults.obtain(source).getText(1073741825));

		CellException error = assertThrows(CellException.class,
			() -> book.insertSheets(-1, 1));
		assertEquals("", error.getDescription() == null ? "" : error.getDescription());
	}
}
