/*
 * Declares what a sheet region receives on top of CellRecord: notices for changed, refreshed and
 * redrawn areas given as four coordinates, and requests to set a cell value, style, flag or
 * format, each of which returns a boolean.
 */
package com.mirafen.biff;

import com.mirafen.CellException;

public interface SheetListener2 extends CellRecord
{

	public abstract void notifyChanged(final int n, final int n2, final int n3,
			final int n4, final boolean b)
			throws com.mirafen.collation.SheetException;

	public abstract void notifyRefresh(final int n, final int n2, final int n3,
			final int n4)
			throws com.mirafen.collation.SheetException;

	public abstract void notifyRedraw(final int n, final int n2, final int n3,
			final int n4)
			throws com.mirafen.collation.SheetException;

	/**
	 * SheetRegionBase leaves the three notices empty and returns false from every boolean method
	 * here, so subclasses override only the ones they act on.
	 */
	public abstract boolean setCellValue(final int n, final int n2,
			final EditorCellState b, final boolean b2)
			throws CellException;

	public abstract boolean applyStyle(final int n, final int n2, final int n3,
			final int n4, final CellStyle s)
			throws com.mirafen.collation.SheetException;

	public abstract boolean applyFlag(final int n, final int n2, final int n3,
			final int n4, final boolean b)
			throws com.mirafen.collation.SheetException;

	public abstract boolean applyFormat(final int n, final int n2,
			final int n3, final int n4, final short n5)
			throws com.mirafen.collation.SheetException;

}
