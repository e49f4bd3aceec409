/*
 * Builds a pivot table at F1 over Region, Product and Amount cells, with Region in the rows,
 * Product in the columns and both grand totals on, then types GETPIVOTDATA formulas into A11:A14
 * and checks what they read. The steps run in order: type the source, build and register the
 * cache, rebuild the pivot from it, place the fields, add the table to the sheet and refresh it
 * before any formula reads it.
 */
package com.mirafen.pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.biff.CacheSource;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.StringSink;

import org.junit.jupiter.api.Test;

/**
 * GETPIVOTDATA typed into a cell reads a pivot table's data cells.
 */
class GetPivotDataTest
{
	@Test
	void formulaReadsTheTotalsOfAPivotTable() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		String[][] data = { { "Region", "Product", "Amount" }, { "East", "X", "10" }, { "West", "X", "20" },
				{ "East", "Y", "30" }, { "West", "Y", "40" }, { "East", "X", "5" } };
		for (int r = 0; r < data.length; r++)
			for (int c = 0; c < 3; c++)
				sheet.evaluateCell(null, book.getFormatOptions(), r, c, new StringSink(data[r][c]));
		SheetModel cache = new SheetModel(book);
		// The cache covers A1:C6, header row included.
		cache.setSource(new CacheSource.SheetArea(sheet, 0, 0, data.length - 1, 2));
		book.getChartSet().add(cache);
		cache.rebuildCache();
		Worksheet pivot = sheet.createPivotSheet();
		pivot.rebuild(cache);
		pivot.getRowFields().moveNode(null, pivot.getField(0), 0);
		pivot.getColumnFields().moveNode(null, pivot.getField(1), 0);
		pivot.getDataFields().addDataItem(pivot.getField(2), (short) 0, 0, null);
		pivot.setRowGrand(true);
		pivot.setColumnGrand(true);
		pivot.setArea(0, 5, 0, 5);
		sheet.addPivotTable(pivot);
		pivot.refresh();

		// East is 10+30+5=45; "west" in lower case still finds West Y at 40; G3 with no field
		// pairs reads the grand total 105; North is not a Region item.
		String[] formulas = { "=GETPIVOTDATA(\"Amount\",F1,\"Region\",\"East\")",
				"=GETPIVOTDATA(\"Amount\",$F$1,\"Region\",\"west\",\"Product\",\"Y\")",
				"=GETPIVOTDATA(\"Amount\",G3)", "=GETPIVOTDATA(\"Amount\",F1,\"Region\",\"North\")" };
		for (int i = 0; i < formulas.length; i++)
			sheet.evaluateCell(null, book.getFormatOptions(), 10 + i, 0, new StringSink(formulas[i]));

		assertEquals(45, sheet.getNumber(10, 0), 0);
		assertEquals(40, sheet.getNumber(11, 0), 0);
		assertEquals(105, sheet.getNumber(12, 0), 0);
		assertEquals((short) 4, sheet.getCell(13, 0).getValue(), "#REF! for an item the field does not have");
	}
}
