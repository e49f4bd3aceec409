/*
 * A cell range whose four edges each carry, besides the integer index held by Range, a 16-bit
 * fraction of a cell: startCol and endCol go with the top and bottom indices, startRow and endRow
 * with the left and right ones. setBounds3 splits double coordinates into index and fraction,
 * normalize and union compare edges by index first, then fraction, and the end-coordinate
 * overrides treat an end fraction of 0 as the end of the previous cell.
 */
package com.mirafen.biff;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class CellRegion extends Range
{

	public CellRegion()
	{}

	/**
	 * Index and fraction are packed, index in the upper bits and fraction in the low 16, so one
	 * compare orders both; e.g. top 5 with fraction 0 against bottom 3 with fraction 128 compares
	 * 5<<16 with 3<<16|128, and the edges swap with their fractions. The left/right pair packs
	 * into a long.
	 */
	@Override
	public void normalize()
	{
		int start;
		if ((start = packStartCol()) > packEndCol())
		{
			unpackStartCol(packEndCol());
			unpackEndCol(start);
		}

		long top;
		if ((top = packStartRow()) > packEndRow())
		{
			unpackStartRow(packEndRow());
			unpackEndRow(top);
		}
	}

	/**
	 * Inclusive last indices are stored one higher with zero fractions, which getRightCoord and
	 * getBottomCoord undo by subtracting 1 when the fraction is 0; e.g. last index 4 is stored as
	 * 5 and read back as 4.
	 */
	@Override
	public void setBounds2(int firstRow, int firstCol, int lastRow, int lastCol)
	{
		super.setBounds2(firstRow, firstCol, lastRow + 1, lastCol + 1);
		endRow = 0;
		endCol = 0;
		startRow = 0;
		startCol = 0;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	/**
	 * Copies the Range state first, then the four fractions Range does not hold.
	 */
	void assign(CellRegion o)
	{
		super.assignFrom(o);
		this.startCol = o.startCol;
		this.startRow = o.startRow;
		this.endCol = o.endCol;
		this.endRow = o.endRow;
	}

	/**
	 * v must be a CellRegion; any other type fails the cast.
	 */
	@Override
	public void copy(CopyableValue v, CopyInfo info)
	{
		assign((CellRegion) v);
	}

	public short startCol;
	public short startRow;
	public short endCol;
	public short endRow;

	/**
	 * The fraction is masked to its unsigned 16 bits so a negative short does not spill into the
	 * index bits.
	 */
	int packStartCol()
	{
		return (getTop2() << 16) | (startCol & 0xFFFF);
	}

	long packStartRow()
	{
		return ((long) getLeft() << 16) | (startRow & 0xFFFF);
	}

	int packEndCol()
	{
		return (getBottom() << 16) | (endCol & 0xFFFF);
	}

	long packEndRow()
	{
		return ((long) getRight() << 16) | (endRow & 0xFFFF);
	}

	/**
	 * Reverses the packing: the upper bits become the index and the short cast keeps the low 16
	 * bits as the fraction.
	 */
	void unpackStartCol(int packedFirstColumn)
	{
		setTop2(packedFirstColumn >>> 16);
		startCol = (short) packedFirstColumn;
	}

	void unpackStartRow(long packedFirstRow)
	{
		setLeft2((int) (packedFirstRow >>> 16));
		startRow = (short) packedFirstRow;
	}

	void unpackEndCol(int packedLastColumn)
	{
		setBottom(packedLastColumn >>> 16);
		endCol = (short) packedLastColumn;
	}

	void unpackEndRow(long packedLastRow)
	{
		setRight((int) (packedLastRow >>> 16));
		endRow = (short) packedLastRow;
	}

	/**
	 * Set the region to the specified bounds. The left and right
	 * values correspond to the row indices and the top and bottom values
	 * correspond to the column indices.
	 */
	void setBounds3(double left, double top, double right, double bottom)
	{
		// Coordinates are ordered first so left <= right and top <= bottom; values outside the
		// limits leave the region unchanged.
		double t;
		if (left > right)
		{
			t = left;
			left = right;
			right = t;
		}
		if (top > bottom)
		{
			t = top;
			top = bottom;
			bottom = t;
		}

		// cell coordinates
		if (left >= 0 && right < 262157.0 && top >= 0
				&& bottom < 1.6777229E07)
		{
			// Keep the corners of the cells.
			super.setBounds2((int) top, (int) left, (int) bottom, (int) right);
			// The part past the integer index becomes the fraction: 256 steps per cell for top and
			// bottom, 1024 for left and right. E.g. a top of 3.5 read back as index 3 gives
			// startCol 128; a left of 2.25 read back as 2 gives startRow 256.
			startCol = (short) ((top - getTop2()) * 256);
			endCol = (short) ((bottom - getBottom()) * 256);
			startRow = (short) ((left - getLeft()) * 1024);
			endRow = (short) ((right - getRight()) * 1024);
		}
	}

	/**
	 * Union with the specified bounds and assign to this region.
	 */
	public void union(CellRegion region1, CellRegion region2)
	{
		// Each edge takes the outer of the two: the smaller start and the larger end, compared by
		// index and, on a tie, by fraction; e.g. left edges 2 with fraction 100 and 2 with
		// fraction 50 give left 2, startRow 50.
		if (region1.getLeft() < region2.getLeft())
		{
			this.setLeft2(region1.getLeft());
			this.startRow = region1.startRow;
		}
		else if (region1.getLeft() == region2.getLeft())
		{
			this.startRow = (region1.startRow < region2.startRow) ? region1.startRow
					: region2.startRow;
			this.setLeft2(region2.getLeft());
		}
		else
		{
			this.startRow = region2.startRow;
			this.setLeft2(region2.getLeft());
		}

		if (region1.getRight() > region2.getRight())
		{
			this.setRight(region1.getRight());
			this.endRow = region1.endRow;
		}
		else if (region1.getRight() == region2.getRight())
		{
			this.endRow = (region1.endRow > region2.endRow) ? region1.endRow
					: region2.endRow;
			this.setRight(region2.getRight());
		}
		else
		{
			this.endRow = region2.endRow;
			this.setRight(region2.getRight());
		}

		if (region1.getTop2() < region2.getTop2())
		{
			this.setTop2(region1.getTop2());
			this.startCol = region1.startCol;
		}
		else if (region1.getTop2() == region2.getTop2())
		{
			this.startCol = (region1.startCol < region2.startCol) ? region1.startCol
					: region2.startCol;
			this.setTop2(region2.getTop2());
		}
		else
		{
			this.startCol = region2.startCol;
			this.setTop2(region2.getTop2());
		}

		if (region1.getBottom() > region2.getBottom())
		{
			this.setBottom(region1.getBottom());
			this.endCol = region1.endCol;
		}
		else if (region1.getBottom() == region2.getBottom())
		{
			this.endCol = (region1.endCol > region2.endCol) ? region1.endCol
					: region2.endCol;
			this.setBottom(region2.getBottom());
		}
		else
		{
			this.endCol = region2.endCol;
			this.setBottom(region2.getBottom());

		}
	}

	/**
	 * An end fraction of 0 means the region stops at the start of that cell, so the last covered
	 * cell is the one before it.
	 */
	@Override
	protected long getRightCoord() {
		return RegionFactory.toColumnEnd (super.getRight() - (endRow != 0 ? 0 : 1));
	}

	@Override
	protected long getBottomCoord() {
		return RegionFactory.toRowEnd (super.getBottom() - (endCol != 0 ? 0 : 1));
	}
}
