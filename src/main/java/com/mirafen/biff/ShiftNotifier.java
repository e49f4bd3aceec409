package com.mirafen.biff;

/**
 * Tells a sheet that rows or columns were inserted: the inserted block, filled from the row or
 * column before it, is laid out and painted again, and with rows the sheet's row layout is
 * scanned from the block on.
 */
final class ShiftNotifier
{
	private final Sheet2 sheet;
	private final Range inserted;
	private final boolean rows;

	ShiftNotifier(Sheet2 sheet, Range inserted, boolean rows)
	{
		this.sheet = sheet;
		this.inserted = new Range(inserted);
		this.rows = rows;
	}

	/** onlyStale limits the refresh to the cells whose values are stale */
	void execute(boolean onlyStale)
	{
		sheet.refreshArea(inserted.getTop2(), inserted.getLeft(), inserted.getBottom(), inserted.getRight(), onlyStale, true);
		if (rows)
			sheet.extendRowSpan(inserted.getTop2(), 1048575);
	}
}
