package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import com.mirafen.biff.CacheSource;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.StringSink;
import com.mirafen.pivot.SheetModel;
import com.mirafen.pivot.Worksheet;
import com.mirafen.textlayout.Rect;

import org.junit.jupiter.api.Test;

/**
 * The pointer tools of a pivot table on the grid: a click at the top edge of the table's
 * corner selects the whole table, a page field dragged onto another goes before it, a click at the
 * left edge of a row label selects the row labels and one at the top edge of the data the data.
 */
class PivotToolsTest
{
	/** the point at fractions fx, fy of the cell's width and height */
	private static int[] at(View view, int row, int col, double fx, double fy) throws Exception
	{
		GridInput.settle(view);
		return ViewFrame.onEdt(() -> {
			Rect r = new Rect();
			view.getGrid().cellBounds(row, col, row, col, r);
			return new int[] {r.left + (int) ((r.right - r.left) * fx), r.top + (int) ((r.bottom - r.top) * fy)};
		});
	}

	@Test
	void selectsTheTableAndDragsAPageField() throws Exception
	{
		try (ViewFrame f = new ViewFrame())
		{
			View view = f.view;
			Sheet2 sheet = view.getWorkbook().getSheet(0);
			ViewFrame.onEdt(() -> {
				Workbook book = view.getWorkbook();
				String[][] data = { { "Region", "Product", "Year", "Amount" }, { "East", "X", "1", "10" },
						{ "West", "X", "2", "20" }, { "East", "Y", "1", "30" } };
				for (int r = 0; r < data.length; r++)
					for (int c = 0; c < 4; c++)
						sheet.evaluateCell(null, book.getFormatOptions(), r, c, new StringSink(data[r][c]));
				SheetModel cache = new SheetModel(book);
				cache.setSource(new CacheSource.SheetArea(sheet, 0, 0, data.length - 1, 3));
				book.getChartSet().add(cache);
				cache.rebuildCache();
				Worksheet p = sheet.createPivotSheet();
				p.rebuild(cache);
				p.getRowFields().moveNode(null, p.getField(0), 0);
				p.getPageFields().moveNode(null, p.getField(1), 0);
				p.getPageFields().moveNode(null, p.getField(2), 1);
				p.getDataFields().addDataItem(p.getField(3), (short) 0, 0, null);
				p.setArea(10, 1, 10, 1);
				sheet.addPivotTable(p);
				p.refresh();
				return null;
			});
			// the table lies at B11:C14, its page fields Product and Year at B8:C9
			int[] corner = at(view, 10, 1, 0.5, 0.1);
			GridInput.click(view, corner[0], corner[1]);
			assertEquals("B11:C14", ViewFrame.onEdt(view::getSelection));

			int[] year = at(view, 8, 2, 0.1, 0.5);
			int[] product = at(view, 7, 2, 0.5, 0.5);
			GridInput.drag(view, year[0], year[1], product[0], product[1]);
			assertEquals("Year", sheet.getCell(7, 1).getText());
			assertEquals("Product", sheet.getCell(8, 1).getText());
		}
	}

	@Test
	void selectsTheRowLabelsAndTheDataByTheirEdges() throws Exception
	{
		try (ViewFrame f = new ViewFrame())
		{
			View view = f.view;
			Sheet2 sheet = view.getWorkbook().getSheet(0);
			ViewFrame.onEdt(() -> {
				SwingUtilities.getWindowAncestor(view).setSize(1100, 400);
				Workbook book = view.getWorkbook();
				String[][] data = { { "Dept", "Quarter", "Sales" }, { "East", "Q1", "10" }, { "West", "Q2", "20" },
						{ "East", "Q2", "30" }, { "North", "Q1", "40" } };
				for (int r = 0; r < data.length; r++)
					for (int c = 0; c < 3; c++)
						sheet.evaluateCell(null, book.getFormatOptions(), r, c, new StringSink(data[r][c]));
				SheetModel cache = new SheetModel(book);
				cache.setSource(new CacheSource.SheetArea(sheet, 0, 0, data.length - 1, 2));
				book.getChartSet().add(cache);
				cache.rebuildCache();
				Worksheet p = sheet.createPivotSheet();
				p.rebuild(cache);
				p.getRowFields().moveNode(null, p.getField(0), 0);
				p.getColumnFields().moveNode(null, p.getField(1), 0);
				p.getDataFields().addDataItem(p.getField(2), (short) 0, 0, null);
				p.setRowGrand(true);
				p.setColumnGrand(true);
				p.setArea(0, 5, 0, 5);
				sheet.addPivotTable(p);
				p.refresh();
				return null;
			});
			// the table lies at F1:I6: row labels F3:F6, data G3:I6
			int[] inside = at(view, 3, 7, 0.5, 0.6);
			GridInput.click(view, inside[0], inside[1]);
			assertEquals("H4", ViewFrame.onEdt(view::getSelection));

			int[] labelEdge = at(view, 3, 5, 0.1, 0.5);
			GridInput.click(view, labelEdge[0], labelEdge[1]);
			assertEquals("F3:F6", ViewFrame.onEdt(view::getSelection));

			int[] dataEdge = at(view, 2, 7, 0.5, 0.1);
			GridInput.click(view, dataEdge[0], dataEdge[1]);
			assertEquals("G3:I6", ViewFrame.onEdt(view::getSelection));
		}
	}
}
