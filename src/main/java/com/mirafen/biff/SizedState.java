package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * The cell anchor of a drawing object: the cells of its top left and bottom right corners, the
 * offsets of the corners inside those cells (1/1024 of the column width horizontally, 1/256 of
 * the row height vertically) and how the object follows the cells: lockY moves it with the cells,
 * lockX also sizes it with them; an absolute anchor does neither.
 */
public class SizedState extends CellRegion
{
	public int leftOffset;
	public int topOffset;
	public int rightOffset;
	public int bottomOffset;

	/** the object keeps its size when its cells are resized (fSize) */
	public boolean lockY = true;
	/** the object keeps its place when its cells move (fMove) */
	public boolean lockX = true;
	/** the object neither moves nor sizes with its cells */
	public boolean absolute;

	public SizedState()
	{
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new SizedState();
	}

	@Override
	public void copy(CopyableValue value, CopyInfo info)
	{
		super.copy(value, info);
		if (value instanceof SizedState)
		{
			SizedState other = (SizedState) value;
			leftOffset = other.leftOffset;
			topOffset = other.topOffset;
			rightOffset = other.rightOffset;
			bottomOffset = other.bottomOffset;
			lockX = other.lockX;
			lockY = other.lockY;
			absolute = other.absolute;
		}
	}

	public int getTopRow()
	{
		return getTop2();
	}

	public int getBottomRow()
	{
		return getBottom();
	}

	public int getLeftColumn()
	{
		return getLeft();
	}

	public int getRightColumn()
	{
		return getRight();
	}

	public int getFirstColumn()
	{
		return getLeft();
	}

	public void setFirstRow(int row)
	{
		setTop2(row);
	}

	public void setFirstColumn(int col)
	{
		setLeft2(col);
	}

	public void setLastRow(int row)
	{
		setBottom(row);
	}

	public void setLastColumn(int col)
	{
		setRight(col);
	}
}
