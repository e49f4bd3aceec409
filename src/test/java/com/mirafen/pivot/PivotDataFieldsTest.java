/*
 * Builds a pivot table at F1 with Region in the rows and both Amount and Units added as data
 * items, then finds the East row by its label and checks the two sums side by side. East adds the
 * rows holding 10 and 30 for Amount and 1 and 3 for Units.
 */
package com.mirafen.pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.biff.CacheSource;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.StringSink;

import org.junit.jupiter.api.Test;

/**
 * A pivot table over typed cells given a second data field by addDataItem: the values
 * field takes its place and both fields are summed for each row.
 */
class PivotDataFieldsTest
{
	@Test
	void secondDataItemIsShownBesideTheFirst() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		String[][] data = { { "Region", "Amount", "Units" }, { "East", "10", "1" }, { "West", "20", "2" },
				{ "East", "30", "3" } };
		for (int r = 0; r < data.length; r++)
			for (int c = 0; c < 3; c++)
				sheet.evaluateCell(null, book.getFormatOptions(), r, c, new StringSink(data[r][c]));
		SheetModel cache = new SheetModel(book);
		cache.setSource(new CacheSource.SheetArea(sheet, 0, 0, data.length - 1, 2));
		book.getChartSet().add(cache);
		cache.rebuildCache();
		Worksheet pivot = sheet.createPivotSheet();
		pivot.rebuild(cache);
		pivot.getRowFields().moveNode(null, pivot.getField(0), 0);
		pivot.getDataFields().addDataItem(pivot.getField(1), (short) 0, 0, null);
		pivot.getDataFields().addDataItem(pivot.getField(2), (short) 0, 0, null);
		pivot.setArea(0, 5, 0, 5);
		sheet.addPivotTable(pivot);
		pivot.refresh();

		// Scans the table's left label column from the first data row to the last row; east stays
		// -1 if no row is labelled East.
		int col = pivot.getFirstDataColumn(), east = -1;
		for (int row = pivot.getFirstDataRow(); row <= pivot.getLastRow(); row++)
			if (sheet.getCell(row, pivot.getRange().getLeft()) != null
					&& "East".equals(sheet.getCell(row, pivot.getRange().getLeft()).getText()))
				east = row;
		// Amount sums to 10+30=40 in the first data column and Units to 1+3=4 in the next.
		assertEquals(40, sheet.getNumber(east, col), 0);
		assertEquals(4, sheet.getNumber(east, col + 1), 0);
	}
}
