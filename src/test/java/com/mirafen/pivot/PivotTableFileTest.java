/*
 * Builds pivot tables over typed cells, saves the workbook to bytes in the native format, loads
 * them into a new workbook and checks that the loaded table gives the same layout, settings and
 * numbers. newPivot sets book and sheet to a fresh workbook and returns a pivot with no fields
 * placed; each test places fields, adds the table and refreshes it; saveAndLoad then swaps book
 * and sheet for the loaded ones, so the helpers read the loaded sheet afterwards.
 */
package com.mirafen.pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mirafen.biff.CacheSource;
import com.mirafen.biff.Range;
import com.mirafen.biff.SaveFormat;
import com.mirafen.biff.SaveOptions;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextBuffer;

import org.junit.jupiter.api.Test;

/**
 * A pivot table saved as BIFF8 and loaded again is a pivot table again: its place, its row, page
 * and data fields, its totals, and a page filter typed into it afterwards.
 */
class PivotTableFileTest
{
	/**
	 * Replaced by newPivot and again by saveAndLoad; type, at, lines and shown all work on
	 * whichever one is current.
	 */
	private Workbook book;
	private Sheet2 sheet;

	private void type(int row, int col, String text) throws Exception
	{
		sheet.evaluateCell(null, book.getFormatOptions(), row, col, new StringSink(text));
	}

	/**
	 * Returns the number in the first data column of the data row whose label-column text equals
	 * the label, and fails the test if no such row exists.
	 */
	private double at(Worksheet pivot, String label) throws Exception
	{
		int col = pivot.getRange().getLeft();
		for (int row = pivot.getFirstDataRow(); row <= pivot.getLastRow(); row++)
			if (sheet.getCell(row, col) != null && label.equals(sheet.getCell(row, col).getText()))
				return sheet.getNumber(row, pivot.getFirstDataColumn());
		throw new AssertionError("no row " + label);
	}

	private Worksheet newPivot() throws Exception
	{
		return newPivot(new String[][] { { "Region", "Product", "Amount" }, { "East", "X", "10" }, { "West", "X", "20" },
				{ "East", "Y", "30" }, { "West", "Y", "40" }, { "East", "X", "5" } });
	}

	/**
	 * The cache spans the whole array, header row included, so the fields follow the columns (0
	 * Region, 1 Product, 2 Amount for the default data).
	 */
	private Worksheet newPivot(String[][] data) throws Exception
	{
		book = new Workbook();
		book.initialize();
		sheet = book.getSheet(0);
		for (int r = 0; r < data.length; r++)
			for (int c = 0; c < data[0].length; c++)
				type(r, c, data[r][c]);
		SheetModel cache = new SheetModel(book);
		cache.setSource(new CacheSource.SheetArea(sheet, 0, 0, data.length - 1, data[0].length - 1));
		book.getChartSet().add(cache);
		cache.rebuildCache();
		Worksheet pivot = sheet.createPivotSheet();
		pivot.rebuild(cache);
		// Nothing is placed yet and the pivot is not on the sheet; the caller must place fields,
		// call addPivotTable and refresh.
		return pivot;
	}

	private Worksheet saveAndLoad() throws Exception
	{
		// Saves book with sheet in the native format and loads the bytes into a new workbook; the
		// test fails unless the first sheet holds exactly one pivot table.
		byte[] bytes = book.saveToBytes(sheet, new SaveOptions(SaveFormat.NATIVE));
		book = new Workbook();
		book.load(bytes);
		sheet = book.getSheet(0);
		assertEquals(1, sheet.getPivotCount());
		return sheet.getPivot(0);
	}

	@Test
	void pivotTableLoadsBack() throws Exception
	{
		Worksheet pivot = newPivot();
		pivot.getRowFields().moveNode(null, pivot.getField(0), 0);
		pivot.getPageFields().moveNode(null, pivot.getField(1), 0);
		pivot.getDataFields().addDataItem(pivot.getField(2), (short) 0, 0, null);
		pivot.getField(0).setLabel(new StringSink("Area"));
		pivot.setRowGrand(true);
		// Places the table at row 2, column 5, which is F3.
		pivot.setArea(2, 5, 2, 5);
		sheet.addPivotTable(pivot);
		pivot.refresh();
		// Copies the range before saving so it can be compared with the loaded table's range.
		Range before = new Range(pivot.getRange());

		Worksheet read = saveAndLoad();
		// The loaded table's model must be the very cache object the loaded workbook holds first.
		assertSame(book.chartAt(0), read.getModel());
		assertEquals(before.toString(), read.getRange().toString());
		assertEquals("Area", ((FormulaChain) read.getRowFields().fieldAt(0)).getName());
		assertEquals("Product", ((FormulaChain) read.getPageFields().fieldAt(0)).getName());
		assertEquals(1, read.getDataFields().getValueCount());
		// East is 10+30+5=45 and the grand total on the last row is 105.
		assertEquals(45, at(read, "East"), 0);
		assertEquals(105, sheet.getNumber(read.getLastRow(), read.getFirstDataColumn()), 0);

		Range page = read.getPageFields().getRegion();
		// Typing X in the cell right of the page field's label filters Product to X: East becomes
		// 10+5=15 and the total 15+20=35.
		type(page.getTop(), page.getLeft() + 1, "X");
		read.refresh();
		assertEquals(15, at(read, "East"), 0);
		assertEquals(35, sheet.getNumber(read.getLastRow(), read.getFirstDataColumn()), 0);
	}

	/** the row labels as the sheet shows them and the data of the table's rows and of the two rows under it */
	private String lines(Worksheet pivot)
	{
		StringBuilder text = new StringBuilder();
		int col = pivot.getRange().getLeft(), data = pivot.getFirstDataColumn();
		// Runs two rows past the last row so anything left under the table would show; those rows
		// are expected as empty "||/" entries. Each row gives the shown label, the shown inner
		// label and the data as an int, or nothing when the data cell is missing.
		for (int row = pivot.getFirstDataRow(); row <= pivot.getLastRow() + 2; row++)
			text.append(shown(row, col)).append('|').append(shown(row, col + 1)).append('|')
					.append(sheet.getCell(row, data) == null ? "" : (int) sheet.getNumber(row, data)).append('/');
		return text.toString();
	}

	private String shown(int row, int col)
	{
		TextBuffer text = new TextBuffer();
		sheet.getCellDisplay(row, col, true, text);
		return text.toString();
	}

	/** a loaded table with Product under Region labels each Region on its subtotal line, before and after a refresh */
	@Test
	void innerRowFieldLoadsBackUnderEachOuterSubtotal() throws Exception
	{
		Worksheet pivot = newPivot();
		pivot.getRowFields().moveNode(null, pivot.getField(0), 0);
		pivot.getRowFields().moveNode(null, pivot.getField(1), 1);
		pivot.getDataFields().addDataItem(pivot.getField(2), (short) 0, 0, null);
		pivot.setRowGrand(true);
		pivot.setArea(2, 5, 2, 5);
		sheet.addPivotTable(pivot);
		pivot.refresh();
		String before = lines(pivot);
		// East and West carry their subtotals 45 and 60 on their own label lines with X and Y
		// under each, then the grand total 105.
		assertEquals("East||45/|X|15/|Y|30/West||60/|X|20/|Y|40/||105/||/||/", before);

		Worksheet read = saveAndLoad();
		// The loaded table must lay out the same both before and after its own refresh.
		assertEquals(before, lines(read));
		read.refresh();
		assertEquals(before, lines(read));
	}

	/** number items read as their cells show them and date items as dates, before a save, after a load and after a refresh */
	@Test
	void numberAndDateItemsLoadBackAsShown() throws Exception
	{
		Worksheet pivot = newPivot(new String[][] { { "Size", "Day", "Qty" }, { "1", "1/15/2024", "3" },
				{ "2.5", "2/20/2024", "8" }, { "1", "1/15/2024", "4" }, { "0.5", "3/1/2024", "1" } });
		pivot.getRowFields().moveNode(null, pivot.getField(0), 0);
		pivot.getRowFields().moveNode(null, pivot.getField(1), 1);
		pivot.getDataFields().addDataItem(pivot.getField(2), (short) 0, 0, null);
		pivot.setRowGrand(true);
		pivot.setArea(2, 5, 2, 5);
		sheet.addPivotTable(pivot);
		pivot.refresh();
		String before = lines(pivot);
		// Items keep source order (1, 2.5, 0.5), Size 1 joins two rows for 3+4=7, dates show as
		// month/day/two-digit year, and the total is 16.
		assertEquals("1||7/|1/15/24|7/2.5||8/|2/20/24|8/0.5||1/|3/1/24|1/||16/||/||/", before);

		Worksheet read = saveAndLoad();
		assertEquals(before, lines(read));
		// Rebuilds the loaded cache from the source cells before refreshing, so items read fresh
		// from the cells must match the loaded ones.
		read.getModel().rebuildCache();
		read.refresh();
		assertEquals(before, lines(read));
	}

	/** the options a user sets on the fields and the table come back */
	@Test
	void optionsLoadBack() throws Exception
	{
		Worksheet pivot = newPivot();
		FormulaChain region = pivot.getField(0);
		pivot.getRowFields().moveNode(null, region, 0);
		pivot.getColumnFields().moveNode(null, pivot.getField(1), 0);
		// Function code 3 and number format 3 are set here and read back after the load.
		DataItem max = pivot.getDataFields().addDataItem(pivot.getField(2), (short) 3, 0, null);
		max.setNumberFormat(3);
		region.setAutoSort(true);
		region.setSortAscending(false);
		region.setAutoShow(true);
		region.setShowTopItems(true);
		region.setAutoShowCount(1);
		region.setCachedColumn(max);
		region.setDragToColumn(false);
		pivot.setColumnGrand(false);
		pivot.setShowErrorString(true);
		pivot.setShowNullString(true);
		pivot.setSubtotalHiddenItems(true);
		pivot.setPageWrap(2);
		pivot.setArea(2, 5, 2, 5);
		sheet.addPivotTable(pivot);
		pivot.refresh();

		Worksheet read = saveAndLoad();
		region = read.getField(0);
		max = read.getDataFields().getDataItem(0);
		assertEquals(3, max.getFunction());
		assertEquals(3, max.getNumberFormat());
		// Compares the loaded Region settings as one list string, so a failure shows every value
		// at once.
		assertEquals("[true, true, 1, 1, false]", java.util.Arrays.asList(region.isOrderLocked(),
				region.isDescending(), region.getSort(), region.getMaxDepthValue(),
				region.acceptsHandler(read.getColumnFields())).toString());
		// The field's cached data item must be the loaded data item object itself.
		assertSame(max, region.getFormula());
		assertEquals("[false, true, true, true, 2]", java.util.Arrays.asList(read.hasColumnGrandTotal(), read.isShowErrorString(), read.isShowNullString(), read.isSubtotalHidden(), read.getPageFieldWrap())
				.toString());
	}

	/** an item a user hides stays hidden in the loaded table, and its rows stay out of the table */
	@Test
	void hiddenItemLoadsBack() throws Exception
	{
		Worksheet pivot = newPivot();
		pivot.getRowFields().moveNode(null, pivot.getField(0), 0);
		pivot.getDataFields().addDataItem(pivot.getField(2), (short) 0, 0, null);
		pivot.setArea(2, 5, 2, 5);
		sheet.addPivotTable(pivot);
		pivot.refresh();
		// Item 1 is West, as the total of 45 (East alone) shows; the refresh that follows applies
		// the hide.
		pivot.getField(0).getItem(1).setVisibility(false);
		pivot.refresh();
		assertEquals(45, sheet.getNumber(pivot.getLastRow(), pivot.getFirstDataColumn()), 0);

		Worksheet read = saveAndLoad();
		// After load and refresh both the hidden flag and the smaller total must survive.
		read.refresh();
		assertEquals(false, read.getField(0).getItem(1).isVisible());
		assertEquals(45, sheet.getNumber(read.getLastRow(), read.getFirstDataColumn()), 0);
	}

	/** the cells under a saved table's cache come back, A1 as well */
	@Test
	void sourceCellsLoadBack() throws Exception
	{
		Worksheet pivot = newPivot();
		pivot.getRowFields().moveNode(null, pivot.getField(0), 0);
		pivot.getDataFields().addDataItem(pivot.getField(2), (short) 0, 0, null);
		// Places the table at F12, away from the source cells at A1:C6.
		pivot.setArea(11, 5, 11, 5);
		sheet.addPivotTable(pivot);
		pivot.refresh();

		saveAndLoad();
		// saveAndLoad has replaced sheet, so this reads A1 of the loaded sheet.
		assertEquals("Region", sheet.getCell(0, 0).getText());
	}
}
