/*
 * Specializes a spatial index for sheet cells. Each cell or range is turned into a half-open span
 * that starts at the first row or column and ends one past the last, and entries are created and
 * queried with these spans. Copies go through the copy constructor, and each entry is copied
 * through its own CellRecord.copyWith.
 */
package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.SpatialIndex;

public class RegionFactory extends SpatialIndex
{

	com.mirafen.textlayout.Rect scratch;

	public RegionFactory()
	{
		this.scratch = new com.mirafen.textlayout.Rect();
	}

	protected RegionFactory(final RegionFactory k,
			final CopyInfo copyInfo)
	{
		super(k, copyInfo);
		this.scratch = new com.mirafen.textlayout.Rect();
	}

	@Override
	public CellArray newInstance(
			final CopyInfo copyInfo)
	{
		return new RegionFactory(this, copyInfo);
	}

	@Override
	public void copy(
			final CopyableValue copyingCompatible,
			final CopyInfo copyInfo)
	{
		super.copy(copyingCompatible, copyInfo);
	}

	@Override
	protected SpatialIndex.Entry copyEntry(
			final SpatialIndex.Entry entry,
			final CopyInfo copyInfo)
	{
		// The cast means every entry in the index must be a CellRecord for copying to succeed.
		return ((CellRecord)entry).copyWith(copyInfo);
	}

	public static final long toColumnIndex(final int n)
	{
		return n;
	}

	public static final long toRowIndex(final int n)
	{
		return n;
	}

	public static final long toColumnEnd(final int n)
	{
		// The end helpers add one in long arithmetic, so a cell at index 9 covers 9 up to 10, and
		// Integer.MAX_VALUE does not wrap.
		return n + 1L;
	}

	public static final long toRowEnd(final int n)
	{
		return n + 1L;
	}

	public SpatialIndex.Entry rangeOf(final int n, final int n2,
			final SpatialIndex.Entry.Anchor anchorType)
	{
		// The arguments come row first, then column: rangeOf(4, 2, a) covers columns 2 to 3 and
		// rows 4 to 5, with the end excluded.
		return this.newEntry(toColumnIndex(n2), toRowIndex(n), toColumnEnd(n2),
				toRowEnd(n), anchorType);
	}

	public SpatialIndex.Entry rangeOf(final RangeBase rangeRef2,
			final SpatialIndex.Entry.Anchor anchorType)
	{
		return this.newEntry(toColumnIndex(rangeRef2.getFirstCol()),
				toRowIndex(rangeRef2.getFirstRow()),
				toColumnEnd(rangeRef2.getLastCol()),
				toRowEnd(rangeRef2.getLastRow()), anchorType);
	}

	public SpatialIndex.Entry rangeOfSwapped(final int n, final int n2,
			final int n3, final int n4, final SpatialIndex.Entry.Anchor anchorType)
	{
		// Covers rows n to n3 and columns n2 to n4, both inclusive on entry, and each far end is
		// widened by one.
		return this.newEntry(toColumnIndex(n2), toRowIndex(n), toColumnEnd(n4),
				toRowEnd(n3), anchorType);
	}

	public SpatialIndex.Result spanOf(final SpatialIndex.Entry.Anchor anchorType,
			final RangeBase rangeRef2)
	{
		return this.query(anchorType, toColumnIndex(rangeRef2.getFirstCol()),
				toRowIndex(rangeRef2.getFirstRow()),
				toColumnEnd(rangeRef2.getLastCol()),
				toRowEnd(rangeRef2.getLastRow()));
	}

	public SpatialIndex.Result spanOf(final SpatialIndex.Entry.Anchor anchorType,
			final RangeBase rangeRef2, final RangeBase rangeRef3)
	{
		// Queries with two rectangles at once, each converted the same way as in the single-range
		// form.
		return this.query(anchorType, toColumnIndex(rangeRef2.getFirstCol()),
				toRowIndex(rangeRef2.getFirstRow()),
				toColumnEnd(rangeRef2.getLastCol()),
				toRowEnd(rangeRef2.getLastRow()),
				toColumnIndex(rangeRef3.getFirstCol()),
				toRowIndex(rangeRef3.getFirstRow()),
				toColumnEnd(rangeRef3.getLastCol()),
				toRowEnd(rangeRef3.getLastRow()));
	}

	public SpatialIndex.Result spanOf(final SpatialIndex.Entry.Anchor anchorType,
			final int n, final int n2, final int n3, final int n4)
	{
		return this.query(anchorType, toColumnIndex(n2), toRowIndex(n),
				toColumnEnd(n4), toRowEnd(n3));
	}

	public static void release(final CellRecord cellRecord)
	{
		// Accepts null. For any other record, flush cuts the record's parent chain.
		if (cellRecord != null)
		{
			cellRecord.flush();
		}
	}

	/**
	 * Lets an index entry expose its bounds as a Range.
	 */
	public interface RegionHolder extends SpatialIndex.Entry
	{

		Range getRegion();

	}

}
