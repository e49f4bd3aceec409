package com.mirafen.drawing;

import com.mirafen.biff.ObjectAnchor;

/**
 * The anchor of a drawing object as the file records give it: the column and row of each corner
 * and the offset of the corner inside that cell (1/1024 of the column width, 1/256 of the row
 * height). A new anchor moves and sizes with its cells.
 */
public class ClientAnchor extends ObjectAnchor implements Bounds
{
	public ClientAnchor()
	{
		lockY = false;
		lockX = false;
	}

	@Override
	public com.mirafen.collation.CellArray newInstance(com.mirafen.collation.CopyInfo info)
	{
		return new ClientAnchor();
	}

	public void setLeftColumn(int column)
	{
		setLeft2(column);
	}

	public void setRightColumn(int column)
	{
		setRight(column);
	}

	public void setTopRow(int row)
	{
		setTop2(row);
	}

	public void setBottomRow(int row)
	{
		setBottom(row);
	}

	/** offset of the left edge in its column, in 1/1024 of the column width */
	public void setLeftOffset(int offset)
	{
		startCol = (short) offset;
	}

	public void setRightOffset(int offset)
	{
		endCol = (short) offset;
	}

	/** offset of the top edge in its row, in 1/256 of the row height */
	public void setTopOffset(int offset)
	{
		startRow = (short) offset;
	}

	public void setBottomOffset(int offset)
	{
		endRow = (short) offset;
	}
}
