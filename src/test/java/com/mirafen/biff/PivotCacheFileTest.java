/*
 * Builds a pivot cache model from four rows, a header of field names and three records, over an
 * area of the first sheet. It attaches the model to a workbook, saves the workbook in the native
 * format and loads the bytes into a new workbook. It then checks the fields, the record count, the
 * distinct items and the source area. The text and number helpers wrap plain values in CellValue
 * for the rows.
 */
package com.mirafen.biff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.collation.StringSink;
import com.mirafen.pivot.CellValue;
import com.mirafen.pivot.SheetModel;

import org.junit.jupiter.api.Test;

/**
 * A pivot cache of a saved workbook loads back from its cache stream.
 */
class PivotCacheFileTest
{
	private static CellValue text(String s)
	{
		CellValue value = new CellValue();
		value.setText(new StringSink(s));
		return value;
	}

	private static CellValue number(double d)
	{
		CellValue value = new CellValue();
		value.setNumber(d);
		return value;
	}

	@Test
	void pivotCacheLoadsBack() throws Exception
	{
		Workbook book = new Workbook();
		book.initialize();
		SheetModel cache = new SheetModel(book);
		cache.load(new CellValue[][] {
			{ text("Region"), text("Sales") },
			{ text("North"), number(10) },
			{ text("South"), number(20) },
			{ text("North"), number(5) } });
		cache.setSource(new CacheSource.SheetArea(book.getSheet(0), 0, 0, 3, 1));
		book.addChart(cache);

		byte[] bytes = book.saveToBytes(book.getSheet(0), new SaveOptions(SaveFormat.NATIVE));
		Workbook loaded = new Workbook();
		loaded.load(bytes);

		assertEquals(1, loaded.chartCount());
		SheetModel read = loaded.chartAt(0);
		assertEquals(2, read.getFieldCount());
		assertEquals("Region", read.getField(0).getName().toString());
		assertEquals("Sales", read.getField(1).getName().toString());
		assertEquals(3, read.getRecordCount());
		// Region has two distinct items, North and South, because North occurs twice among the
		// three records.
		assertEquals(2, read.getField(0).size());
		CacheSource.SheetArea source = (CacheSource.SheetArea) read.getSource();
		assertEquals(3, source.getArea().getBottom());
		assertEquals(1, source.getArea().getRight());
	}
}
