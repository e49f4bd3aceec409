package com.mirafen.biff;

/**
 * A range over one sheet or a span of sheets of a workbook: first and last sheet index, first
 * and last row and column (inclusive).
 */
public class SheetRange
{
	private final Workbook workbook;
	private final int firstSheet;
	private final int firstRow;
	private final int firstCol;
	private final int lastSheet;
	private final int lastRow;
	private final int lastCol;

	public SheetRange(Workbook workbook, int firstSheet, int firstRow, int firstCol, int lastSheet,
			int lastRow, int lastCol)
	{
		this.workbook = workbook;
		this.firstSheet = Math.min(firstSheet, lastSheet);
		this.lastSheet = Math.max(firstSheet, lastSheet);
		this.firstRow = Math.min(firstRow, lastRow);
		this.lastRow = Math.max(firstRow, lastRow);
		this.firstCol = Math.min(firstCol, lastCol);
		this.lastCol = Math.max(firstCol, lastCol);
	}

	/**
	 * The sheet of the span at the given offset from the first sheet.
	 */
	public Sheet2 getSheet(int offset)
	{
		return workbook.getSheetAt(firstSheet + offset);
	}
}
