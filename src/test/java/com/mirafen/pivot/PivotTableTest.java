/*
 * Builds a pivot table at F1 over Region, Product and Amount typed into A1:C6 and checks the
 * numbers a refresh writes into the sheet under different layouts and field settings. Most tests
 * start from build, which leaves Region in the rows and Amount summed with grand totals on,
 * already added to the sheet; the test then moves fields or sets options and calls refresh before
 * reading cells. The amounts give East 45, West 60 and 105 in all.
 */
package com.mirafen.pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import com.mirafen.biff.CacheSource;
import com.mirafen.biff.Range;
import com.mirafen.biff.SaveFormat;
import com.mirafen.biff.SaveOptions;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.StringSink;

import org.junit.jupiter.api.Test;

/**
 * A pivot table built over cells the test types: its totals, custom subtotals, a page
 * field filter typed into its cell, a refresh after the source changed, a field sorted by its data,
 * a field showing its top or bottom items (an inner one per outer item), a field the page area refuses, and its
 * cache kept by a saved workbook.
 */
class PivotTableTest
{
	/**
	 * Replaced by build and by the load tests; type and rowOf read whichever one is current.
	 */
	private Workbook book;
	private Sheet2 sheet;

	private void type(int row, int col, String text) throws Exception
	{
		sheet.evaluateCell(null, book.getFormatOptions(), row, col, new StringSink(text));
	}

	/** Region / Product / Amount at A1:C6 and a pivot table at F1 summing Amount */
	private Worksheet build() throws Exception
	{
		// Each call starts a fresh workbook, so tests share no state.
		book = new Workbook();
		book.initialize();
		sheet = book.getSheet(0);
		String[][] data = { { "Region", "Product", "Amount" }, { "East", "X", "10" }, { "West", "X", "20" },
				{ "East", "Y", "30" }, { "West", "Y", "40" }, { "East", "X", "5" } };
		for (int r = 0; r < data.length; r++)
			for (int c = 0; c < 3; c++)
				type(r, c, data[r][c]);

		// The cache reads A1:C6, header included, and is registered with the workbook and rebuilt
		// before the pivot is rebuilt from it.
		SheetModel cache = new SheetModel(book);
		cache.setSource(new CacheSource.SheetArea(sheet, 0, 0, data.length - 1, 2));
		book.getChartSet().add(cache);
		cache.rebuildCache();

		Worksheet pivot = sheet.createPivotSheet();
		pivot.rebuild(cache);
		pivot.getRowFields().moveNode(null, pivot.getField(0), 0);
		// Function code 0 gives sums here, as the totals in the tests show.
		pivot.getDataFields().addDataItem(pivot.getField(2), (short) 0, 0, null);
		pivot.setRowGrand(true);
		pivot.setColumnGrand(true);
		pivot.setArea(0, 5, 0, 5);
		sheet.addPivotTable(pivot);
		return pivot;
	}

	/** the row of the data area whose row label is the text */
	private int rowOf(Worksheet pivot, String label)
	{
		// Labels sit in the table's left column, F; the scan covers the first data row through the
		// last row and fails the test when no label matches.
		int col = pivot.getRange().getLeft();
		for (int row = pivot.getFirstDataRow(); row <= pivot.getLastRow(); row++)
			if (sheet.getCell(row, col) != null && label.equals(sheet.getCell(row, col).getText()))
				return row;
		throw new AssertionError("no row " + label);
	}

	@Test
	void rowAndColumnFieldsGiveTheTotals() throws Exception
	{
		Worksheet pivot = build();
		pivot.getColumnFields().moveNode(null, pivot.getField(1), 0);
		pivot.refresh();

		int col = pivot.getFirstDataColumn();
		// Product's items head the data columns, X first, in the row just above the data.
		assertEquals("X", sheet.getCell(pivot.getFirstDataRow() - 1, col).getText());
		// Columns run X, Y, then the row total: East X 10+5=15, West Y 40, West total 60, the Y
		// total 30+40=70 and the grand total 105.
		assertEquals(15, sheet.getNumber(rowOf(pivot, "East"), col), 0);
		assertEquals(40, sheet.getNumber(rowOf(pivot, "West"), col + 1), 0);
		assertEquals(60, sheet.getNumber(rowOf(pivot, "West"), col + 2), 0);
		assertEquals(70, sheet.getNumber(pivot.getLastRow(), col + 1), 0);
		assertEquals(105, sheet.getNumber(pivot.getLastRow(), col + 2), 0);
	}

	@Test
	void subtotalsOfAnOuterRowField() throws Exception
	{
		Worksheet pivot = build();
		pivot.getRowFields().moveNode(null, pivot.getField(1), 1);
		pivot.refresh();

		int col = pivot.getFirstDataColumn();
		int east = rowOf(pivot, "East");
		// East's label row carries its subtotal 45; the Product labels sit one column left of the
		// data, X at east+1 and Y at east+2 with 30.
		assertEquals(45, sheet.getNumber(east, col), 0);
		assertEquals("Y", sheet.getCell(east + 2, col - 1).getText());
		assertEquals(30, sheet.getNumber(east + 2, col), 0);
		assertEquals(105, sheet.getNumber(pivot.getLastRow(), col), 0);
	}

	@Test
	void customSubtotalsOfAnOuterRowField() throws Exception
	{
		Worksheet pivot = build();
		pivot.getRowFields().moveNode(null, pivot.getField(1), 1);
		FormulaChain region = pivot.getField(0);
		region.setFlagOne(true);
		region.setFlagThree(true);
		// Two subtotal flags set on Region make it report custom subtotals.
		assertEquals(true, region.hasCustomSubtotals());
		pivot.refresh();

		int col = pivot.getFirstDataColumn();
		int east = rowOf(pivot, "East");
		// The rows after each Region label hold 3 then 30 for East and 2 then 40 for West; 3 and 2
		// equal each Region's record count and 30 and 40 its largest amount.
		assertEquals(3, sheet.getNumber(east + 1, col), 0);
		assertEquals(30, sheet.getNumber(east + 2, col), 0);
		int west = rowOf(pivot, "West");
		assertEquals(2, sheet.getNumber(west + 1, col), 0);
		assertEquals(40, sheet.getNumber(west + 2, col), 0);
	}

	@Test
	void secondDataFieldCountsItsRecords() throws Exception
	{
		Worksheet pivot = build();
		// Product holds text, and as a data field it counts records: East has 3 and all five rows
		// give 5.
		pivot.getDataFields().moveNode(null, pivot.getField(1), -1);
		pivot.refresh();

		int col = pivot.getFirstDataColumn();
		assertEquals(45, sheet.getNumber(rowOf(pivot, "East"), col), 0);
		assertEquals(3, sheet.getNumber(rowOf(pivot, "East"), col + 1), 0);
		assertEquals(5, sheet.getNumber(pivot.getLastRow(), col + 1), 0);
	}

	@Test
	void rowFieldSortedByItsSums() throws Exception
	{
		Worksheet pivot = build();
		FormulaChain region = pivot.getField(0);
		region.setAutoSort(true);
		region.setCachedRow(pivot.getDataFields().getDataItem(0));
		region.setSortAscending(false);
		// The preemptive timeout fails the test instead of hanging if the sorted refresh does not
		// finish within 30 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(30), pivot::refresh);
		int first = pivot.getFirstDataRow();
		// Descending by sum puts West (60) on the first data row in column F, with its sum in G,
		// and East (45) after it.
		assertEquals("West", sheet.getCell(first, 5).getText());
		assertEquals(60, sheet.getNumber(first, 6), 0);
		assertEquals("East", sheet.getCell(first + 1, 5).getText());

		// Switching to ascending and refreshing reverses the order.
		region.setSortAscending(true);
		assertTimeoutPreemptively(Duration.ofSeconds(30), pivot::refresh);
		assertEquals("East", sheet.getCell(first, 5).getText());
		assertEquals(45, sheet.getNumber(first, 6), 0);
		assertEquals("West", sheet.getCell(first + 1, 5).getText());
	}

	/** Region sorted by a second data field averaging Amount: East 15, West 30 */
	@Test
	void rowFieldSortedByItsAverages() throws Exception
	{
		Worksheet pivot = build();
		// Function code 2 averages Amount in a second data column, so the averages are read at the
		// first data column plus 1.
		DataItem average = pivot.getDataFields().addDataItem(pivot.getField(2), (short) 2, 0, null);
		FormulaChain region = pivot.getField(0);
		region.setAutoSort(true);
		region.setCachedRow(average);
		region.setSortAscending(false);
		pivot.refresh();
		int first = pivot.getFirstDataRow();
		// East averages (10+30+5)/3=15 and West (20+40)/2=30, so descending puts West first.
		assertEquals("West", sheet.getCell(first, 5).getText());
		assertEquals(30, sheet.getNumber(first, pivot.getFirstDataColumn() + 1), 0);
		assertEquals("East", sheet.getCell(first + 1, 5).getText());
		assertEquals(15, sheet.getNumber(first + 1, pivot.getFirstDataColumn() + 1), 0);
	}

	/** East 45, West 60: the top item, the bottom one, a count above both, and the top kept by a BIFF8 file */
	@Test
	void rowFieldShowsItsTopOrBottomItems() throws Exception
	{
		Worksheet pivot = build();
		FormulaChain region = pivot.getField(0);
		region.setAutoShow(true);
		region.setShowTopItems(true);
		// Showing only the top 1 by sum leaves West (60) and the grand total row, so the last row
		// is first+1.
		region.setAutoShowCount(1);
		region.setCachedColumn(pivot.getDataFields().getDataItem(0));
		pivot.refresh();
		int first = pivot.getFirstDataRow();
		assertEquals("West", sheet.getCell(first, 5).getText());
		assertEquals(first + 1, pivot.getLastRow());

		region.setShowTopItems(false);
		pivot.refresh();
		// Bottom 1 keeps East (45) instead.
		assertEquals("East", sheet.getCell(first, 5).getText());
		assertEquals(first + 1, pivot.getLastRow());

		// A count of 10 exceeds the two items, so both show and the grand total moves to first+2.
		region.setAutoShowCount(10);
		pivot.refresh();
		assertEquals(first + 2, pivot.getLastRow());

		region.setShowTopItems(true);
		region.setAutoShowCount(1);
		pivot.refresh();
		// Loads the saved bytes back into the same workbook; the top-1 setting must survive,
		// leaving West alone above the total.
		book.load(book.saveToBytes(sheet, new SaveOptions(SaveFormat.NATIVE)));
		sheet = book.getSheet(0);
		Worksheet read = sheet.getPivot(0);
		assertEquals("West", sheet.getCell(read.getFirstDataRow(), 5).getText());
		assertEquals(read.getFirstDataRow() + 1, read.getLastRow());
	}

	/** Product under Region showing its bottom item: each Region keeps its own (East X 15, West X 20) */
	@Test
	void innerRowFieldShowsItsBottomItemPerOuterItem() throws Exception
	{
		Worksheet pivot = build();
		pivot.getRowFields().moveNode(null, pivot.getField(1), 1);
		FormulaChain product = pivot.getField(1);
		// Bottom 1 per Region by sum: East keeps X (15 against Y 30), West keeps X (20 against
		// 40).
		product.setAutoShow(true);
		product.setShowTopItems(false);
		product.setAutoShowCount(1);
		product.setCachedColumn(pivot.getDataFields().getDataItem(0));
		pivot.refresh();

		int col = pivot.getFirstDataColumn();
		int east = rowOf(pivot, "East");
		assertEquals("X", sheet.getCell(east + 1, col - 1).getText());
		assertEquals(15, sheet.getNumber(east + 1, col), 0);
		int west = rowOf(pivot, "West");
		// West follows East's label row and its single item row.
		assertEquals(east + 2, west);
		assertEquals("X", sheet.getCell(west + 1, col - 1).getText());
		assertEquals(20, sheet.getNumber(west + 1, col), 0);
	}

	@Test
	void pageFieldFilterAndRefresh() throws Exception
	{
		Worksheet pivot = build();
		pivot.getPageFields().moveNode(null, pivot.getField(1), 0);
		pivot.refresh();
		int col = pivot.getFirstDataColumn();
		// With Product only in the page area and no filter chosen, the total covers all five rows,
		// 105.
		assertEquals(105, sheet.getNumber(pivot.getLastRow(), col), 0);

		Range page = pivot.getPageFields().getRegion();
		// The cell right of the page field's top-left holds its chosen item; typing X filters to
		// X: East 10+5=15 and total 10+20+5=35.
		type(page.getTop(), page.getLeft() + 1, "X");
		pivot.refresh();
		assertEquals(15, sheet.getNumber(rowOf(pivot, "East"), col), 0);
		assertEquals(35, sheet.getNumber(pivot.getLastRow(), col), 0);

		// Changes C6 from 5 to 50; the cache is rebuilt from the cells before the refresh, and
		// with the X filter still on East becomes 10+50=60.
		type(5, 2, "50");
		pivot.getModel().rebuildCache();
		pivot.refresh();
		assertEquals(60, sheet.getNumber(rowOf(pivot, "East"), col), 0);
	}

	/** a field of more than 32500 values is refused by the page area: it stays in the rows */
	@Test
	void fieldThePageAreaRefusesStaysInTheRows() throws Exception
	{
		book = new Workbook();
		book.initialize();
		// Auto recalculation is off while the large block of numbers is set.
		book.setAutoRecalc(false);
		sheet = book.getSheet(0);
		type(0, 0, "Id");
		type(0, 1, "Amount");
		// 32501 rows of distinct Ids 0 to 32500, each with Amount 1, written from A2 down; the
		// cache covers the header row plus these.
		double[][] values = new double[32501][];
		for (int r = 0; r < values.length; r++)
			values[r] = new double[] { r, 1 };
		sheet.setValues(1, 0, values.length, 1, values);
		SheetModel cache = new SheetModel(book);
		cache.setSource(new CacheSource.SheetArea(sheet, 0, 0, values.length, 1));
		book.getChartSet().add(cache);
		cache.rebuildCache();
		Worksheet pivot = sheet.createPivotSheet();
		pivot.rebuild(cache);
		FormulaChain id = pivot.getField(0);
		pivot.getRowFields().moveNode(null, id, 0);
		pivot.getDataFields().addDataItem(pivot.getField(1), (short) 0, 0, null);
		pivot.setArea(0, 5, 0, 5);
		sheet.addPivotTable(pivot);

		// Moving Id from the rows to the page area is refused: the page area stays empty, Id keeps
		// index 0 in the rows and the row fields stay its handler.
		pivot.getPageFields().moveNode(pivot.getRowFields(), id, 0);
		assertEquals(0, pivot.getPageFields().getItemCount());
		assertEquals(0, pivot.getRowFields().indexOf(id));
		assertSame(pivot.getRowFields(), id.getHandler());
	}

	@Test
	void cacheOfASavedWorkbookGivesTheSameTotals() throws Exception
	{
		// Builds, refreshes and saves the table, then loads it into a new workbook that must hold
		// exactly one cache.
		build().refresh();
		byte[] bytes = book.saveToBytes(sheet, new SaveOptions(SaveFormat.NATIVE));
		book = new Workbook();
		book.load(bytes);
		sheet = book.getSheet(0);
		assertEquals(1, book.chartCount());

		// A new pivot at F11 built on the loaded cache must give East 45 and grand total 105, as
		// the saved table did.
		Worksheet pivot = sheet.createPivotSheet();
		pivot.rebuild(book.chartAt(0));
		pivot.getRowFields().moveNode(null, pivot.getField(0), 0);
		pivot.getDataFields().addDataItem(pivot.getField(2), (short) 0, 0, null);
		pivot.setRowGrand(true);
		pivot.setArea(10, 5, 10, 5);
		sheet.addPivotTable(pivot);
		pivot.refresh();
		int col = pivot.getFirstDataColumn();
		assertEquals(45, sheet.getNumber(rowOf(pivot, "East"), col), 0);
		assertEquals(105, sheet.getNumber(pivot.getLastRow(), col), 0);
	}
}
