package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.pivot.CellValue;
import com.mirafen.pivot.SheetModel;

/**
 * Where a pivot cache takes its records from. read fills the cache's fields from the source: the
 * first row of the area names the fields, each further row is one record.
 */
public interface CacheSource {
	void read(SheetModel cache) throws CellException;

	/**
	 * An area of a worksheet as a cache source.
	 */
	public static class SheetArea implements CacheSource {
		private final Sheet2 sheet;
		private final Range area = new Range();

		public SheetArea(Sheet2 sheet, int top, int left, int bottom, int right) {
			this.sheet = sheet;
			area.setBounds2(top, left, bottom, right);
		}

		public Sheet2 getSheet() {
			return sheet;
		}

		public Range getArea() {
			return area;
		}

		public void read(SheetModel cache) throws CellException {
			cache.load(readTable(sheet, area));
			// each field shows its items in the number format of its first record's cell
			for (int c = 0; c <= area.getRight() - area.getLeft(); c++) {
				Cell first = sheet.getCell(area.getTop2() + 1, area.getLeft() + c);
				cache.getField(c).setDefaultFormat(
						first != null && first.getStyle() != null ? first.getStyle().getFormatRef() : null);
			}
		}

		/**
		 * The values of the area's cells, row by row; empty cells give null.
		 */
		public static CellValue[][] readTable(Sheet2 sheet, Range area) {
			int rows = area.getBottom() - area.getTop2() + 1;
			int columns = area.getRight() - area.getLeft() + 1;
			CellValue[][] table = new CellValue[Math.max(0, rows)][Math.max(0, columns)];
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columns; c++) {
					table[r][c] = sheet.getValue(area.getTop2() + r, area.getLeft() + c);
				}
			}
			return table;
		}
	}
}
