/*
 * Extends SheetRegion with a second registration, in the sheet's colListeners, that is made and
 * removed together with the cellGrid one. An inNotify guard wraps attaching and detaching. The
 * SheetListener2 methods are empty or return false, for subclasses to override.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.SpatialIndex;

public abstract class SheetRegionBase extends SheetRegion implements
		SheetListener2
{

	private boolean inNotify;

	public SheetRegionBase(final Sheet2 sheet, final int col,
			final int row, final int col2, final int row2,
			final Flag anchor, final int flags)
	{
		super(sheet, col, row, col2, row2, anchor, flags);
		this.inNotify = false;
	}

	public void notifyChanged(final int n, final int n2, final int n3,
			final int n4, final boolean b) throws com.mirafen.collation.SheetException
	{
	}

	public void notifyRefresh(final int n, final int n2, final int n3,
			final int n4) throws com.mirafen.collation.SheetException
	{
	}

	public void notifyRedraw(final int n, final int n2, final int n3,
			final int n4) throws com.mirafen.collation.SheetException
	{
	}

	public boolean setCellValue(final int n, final int n2, final EditorCellState b,
			final boolean b2) throws CellException
	{
		return false;
	}

	public boolean applyStyle(final int n, final int n2, final int n3, final int n4,
			final CellStyle s)
	{
		return false;
	}

	public boolean applyFlag(final int n, final int n2, final int n3, final int n4,
			final boolean b)
	{
		return false;
	}

	public boolean applyFormat(final int n, final int n2, final int n3, final int n4,
			final short n5)
	{
		return false;
	}

	@Override
	public void setRange(final Sheet2 region, final boolean b)
	{
		// A nested call returns at once and leaves the guard to the outer call, so the outer call's
		// registration is the only one made.
		if (this.inNotify)
		{
			return;
		}
		this.inNotify = true;
		super.setRange(region, b);
		this.inNotify = false;
	}

	@Override
	public void clearRange(final Sheet2 region, final boolean b)
	{
		// A detached region is skipped, and a call made while setRange or clearRange is running
		// returns without touching either index.
		if (this.isDetached() || this.inNotify)
		{
			return;
		}
		this.inNotify = true;
		super.clearRange(region, b);
		this.inNotify = false;
	}

	@Override
	public void attachTo(final Sheet2 region)
	{
		// The region joins cellGrid first, then colListeners, and detachFrom removes it in the
		// same order.
		super.attachTo(region);
		region.colListeners.add((SpatialIndex.Entry)this);
	}

	@Override
	public void detachFrom(final Sheet2 region)
	{
		super.detachFrom(region);
		region.colListeners.remove(this);
	}

	@Override
	public CellArray newInstance(final CopyInfo copyInfo)
	{
		// Copies come back as plain SheetRegion objects, whose attachTo registers only in cellGrid
		// and not in colListeners.
		return new SheetRegion(this, copyInfo);
	}

	@Override
	public void copy(final CopyableValue copyableValue,
			final CopyInfo copyInfo)
	{
		super.copy(copyableValue, copyInfo);
	}

}
