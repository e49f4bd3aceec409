package com.mirafen.pivot;

import com.mirafen.biff.Range;

/**
 * The cursor over the data area of a pivot sheet as it is laid out in its canvas.
 */
public class DefaultSheetCursor extends SheetCursor {
	private final Worksheet sheet;
	private final Range area = new Range();
	private int row;
	private int column;

	public DefaultSheetCursor(Worksheet sheet) {
		this.sheet = sheet;
	}

	@Override
	public boolean first() {
		area.assignFrom(sheet.getCellRules().getArea());
		row = area.getTop();
		column = area.getLeft();
		return !area.isInvalid();
	}

	@Override
	public boolean next() {
		if (area.isInvalid()) {
			return false;
		}
		if (++column > area.getRight()) {
			column = area.getLeft();
			row++;
		}
		return row <= area.getBottom();
	}

	@Override
	public int getRow() {
		return row;
	}

	@Override
	public int getColumn() {
		return column;
	}

	@Override
	public CellValue getValue() {
		return sheet.getCanvas().getValue(row, column);
	}
}
