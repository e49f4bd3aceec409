package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Cell anchor for a drawing object, with move and size flags and absolute offsets used to rebuild
 * the cells after rows or columns change. The columns are left and right, each with its offset
 * inside the cell in startCol and endCol; the rows are top and bottom with startRow and endRow.
 * With lockX and lockY (SizedState; the fMove and fSize bits of the file's anchor) set, the object
 * keeps its place and size when rows and columns change; with both clear it moves and sizes with
 * its cells.
 */
public class ObjectAnchor extends SizedState implements com.mirafen.drawing.Anchor {

	public long leftPos,topPos,widthSpan,heightSpan;
	
	public ObjectAnchor() {}
	public ObjectAnchor(ResizableBounds bounds,Sheet2 sheet)
	{
		this();
		loadFrom(bounds,sheet);
	}
	@Override
	public CellArray newInstance(CopyInfo info) {return new ObjectAnchor();}
	@Override
	public void copy(CopyableValue v,CopyInfo info)
	{
		super.copy(v,info);
		ObjectAnchor c = (ObjectAnchor)v;	
		lockY = c.lockY;
		lockX = c.lockX;
	}
	public void loadFrom(ResizableBounds bounds,Sheet2 sheet)
	{
		bounds.assignTo(this);
		lockY = bounds.lockY;
		lockX = bounds.lockX;
	}
	/**
	 * Records the corners as absolute offsets, and the spans between them, so that applyOffsets
	 * can restore them; does nothing unless lockX is set.
	 */
	public void computeOffsets(Sheet2 sheet)
	{
		if(lockX)
		{
			leftPos = sheet.colModel.lengthUpTo(getLeft(),startCol);
			topPos = sheet.columnInfo.lengthUpTo(getTop2(),startRow);
			widthSpan = sheet.colModel.lengthUpTo(getRight(),endCol) - leftPos;
			heightSpan = sheet.columnInfo.lengthUpTo(getBottom(),endRow) - topPos;
		}
	}
	/**
	 * With lockX the size is kept: with lockY too the start corner is rebuilt from its saved offset;
	 * otherwise the start stays and its offset is read again. Either way the end is placed at start
	 * plus span.
	 */
	public void applyOffsets(Sheet2 sheet)
	{
		if(lockX)
		{
			if(lockY)
			{
				sheet.colModel.seekTo(leftPos);
				super.setLeft2(sheet.colModel.position);
				startCol = (short)sheet.colModel.subPosition;
				
				sheet.columnInfo.seekTo(topPos);
				super.setTop2(sheet.columnInfo.position);
				startRow = (short)sheet.columnInfo.subPosition;
			}
			else
			{
				leftPos = sheet.colModel.lengthUpTo(getLeft(),startCol);
				topPos = sheet.columnInfo.lengthUpTo(getTop2(),startRow);
			}
			sheet.colModel.seekTo(leftPos+widthSpan);
			super.setRight(sheet.colModel.position);
			endCol = (short)sheet.colModel.subPosition;

			sheet.columnInfo.seekTo(topPos+heightSpan);
			super.setBottom(sheet.columnInfo.position);
			endRow = (short)sheet.columnInfo.subPosition;
		}		
	}
	public void copyFrom(com.mirafen.drawing.Anchor source)
	{
		union(this,(ObjectAnchor)source);
	}		
	public void moveBy(int rows,int cols) 
	{
		super.setBottom(getBottom() + rows);
		super.setRight(getRight() + cols);
	}
	public void setAnchorLeft(int col)
	{
		super.setLeft2(col);
		startCol = 0;
	}
	public void setAnchorTop(int row)
	{
		super.setTop2(row);
		startRow = 0;
	}
	/**
	 * The stored edge is exclusive: col 4 is stored as 5.
	 */
	public void setAnchorRight(int col)
	{
		super.setRight(col+1);
		endCol = 0;
	}
	public void setAnchorBottom(int row)
	{
		super.setBottom(row+1);
		endRow = 0;
	}
	@Override
	public boolean overlaps(int top, int left, int bottom, int right)
	{
		// When the end offset is zero the stored edge is exclusive, so bottom 5 means the last row
		// is 4.
		return (top <= (endRow!=0 ? getBottom() : getBottom()-1 ) && bottom >= getTop2() &&
				left <= (endCol!=0 ?  getRight() : getRight()-1) && right >= getLeft());
	}
	@Override
	public boolean containsBounds(int top, int left, int bottom, int right)
	{
		return (getTop2() >= top && getLeft() >= left &&	(endRow!=0 ? getBottom() : getBottom()-1) <= bottom &&
        		(endCol!=0 ? getRight() : getRight()-1) <= right);
	}
}
