/*
 * Fills A1:C4 with series names in row 0, categories in column 0, and the values r * c in B2:C4.
 * It anchors a chart to that range, sets its type, saves it as BIFF8, loads it back, and checks
 * the type, the series count, names, categories, values and references.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mirafen.chart.SheetModel;
import com.mirafen.drawing.ClientAnchor;

import org.junit.jupiter.api.Test;

/**
 * A chart made over a range of cells, saved as BIFF8 and loaded again, keeps its type and its
 * series.
 */
class ChartRangeFileTest
{
	@Test
	void chartOverCellsLoadsBack() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		sheet.setCellText(0, 1, "A");
		sheet.setCellText(0, 2, "B");
		sheet.setCellText(1, 0, "x");
		sheet.setCellText(2, 0, "y");
		sheet.setCellText(3, 0, "z");
		// r runs over rows 1 to 3 and c over columns 1 to 2; for example, C4 (r = 3, c = 2) holds
		// 6.
		for (int r = 1; r < 4; r++)
			for (int c = 1; c < 3; c++)
				sheet.storeNumber(r, c, r * c);
		ClientAnchor anchor = new ClientAnchor();
		anchor.setLeftColumn(4);
		anchor.setTopRow(1);
		anchor.setRightColumn(10);
		anchor.setBottomRow(16);
		SheetContext chart = new SheetContext(sheet, anchor);
		sheet.getCurrentState().addRecord(chart);
		// initialize runs before the source range and the type are set.
		chart.initialize();
		// The source range is the sheet name followed by absolute references to A1:C4.
		chart.setFirstText(sheet.getName() + "!$A$1:$C$4", true);
		chart.getEngine().setChartType((short) 4, true, false);

		byte[] bytes = book.saveToBytes(sheet, new SaveOptions(SaveFormat.NATIVE));
		Workbook loaded = new Workbook();
		loaded.load(bytes);
		Sheet2 read = loaded.getSheet(0);
		SheetContext back = null;
		// This loop keeps the last chart record found, not the first.
		for (int i = 0; i < read.drawingCount(); i++)
			if (read.drawingAt(i) instanceof SheetContext)
				back = (SheetContext) read.drawingAt(i);
		assertNotNull(back);
		assertEquals(4, back.getEngine().getChartType());
		SheetModel model = back.getEngine().getModel();
		// The two value columns, B and C, give two series.
		assertEquals(2, model.getSeriesCount());
		// a view asks this before it paints: the chart reads its cells
		back.getEngine().getRenderMode();
		// Series 1 is named from C1 ("B"), and category 2 comes from A4 ("z").
		assertEquals("B", model.getSeriesName(1));
		assertEquals("z", model.getCategory(2));
		// Series 1, category 2 is C4, which holds 3 * 2 = 6.
		assertEquals(6.0, model.getValue(1, 2));
		// The reference checked is B2:B4, the values under the name in B1.
		assertEquals(read.getName() + "!$B$2:$B$4", model.getReference(0, 1));
	}
}
