/*
 * Builds a chart record anchored over columns 3 to 8 and rows 1 to 12 of the first sheet and
 * appends two columns to its plot worksheet. It then saves the workbook to bytes, loads them into
 * a new Workbook, and checks that the chart's type and columns survived.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mirafen.chart.Worksheet;
import com.mirafen.drawing.ClientAnchor;

import org.junit.jupiter.api.Test;

/**
 * A chart of a saved workbook loads back from its chart records.
 */
class ChartFileTest
{
	/**
	 * Scans the sheet's drawings in order and returns the first chart record, or null if there is
	 * none.
	 */
	private static SheetContext firstChart(Sheet2 sheet)
	{
		for (int i = 0; i < sheet.drawingCount(); i++)
			if (sheet.drawingAt(i) instanceof SheetContext)
				return (SheetContext) sheet.drawingAt(i);
		return null;
	}

	@Test
	void chartLoadsBack() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		Sheet2 sheet = book.getSheet(0);
		ClientAnchor anchor = new ClientAnchor();
		anchor.setLeftColumn(3);
		anchor.setTopRow(1);
		anchor.setRightColumn(8);
		anchor.setBottomRow(12);
		SheetContext chart = new SheetContext(sheet, anchor);
		// The chart is added to the sheet's current drawing state so that saving writes it.
		sheet.getCurrentState().addRecord(chart);
		Worksheet plot = chart.getEngine().worksheet;
		plot.appendColumn();
		plot.appendColumn();
		// The type is taken before saving so it can be compared after loading.
		short type = chart.getEngine().getChartType();

		byte[] bytes = book.saveToBytes(sheet, new SaveOptions(SaveFormat.NATIVE));
		Workbook loaded = new Workbook();
		loaded.load(bytes);

		SheetContext read = firstChart(loaded.getSheet(0));
		assertNotNull(read);
		assertEquals(type, read.getEngine().getChartType());
		assertEquals(2, read.getEngine().worksheet.getColumnCount());
		// Two children are expected here, one for each appended column.
		assertEquals(2, read.getEngine().worksheet.getFirstSection().getActiveBlock().getChildCount());
	}
}
