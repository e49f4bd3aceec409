package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.drawing.Anchored;

/**
 * Cell anchor for a drawing object, with move and size flags and absolute offsets used to rebuild
 * the cells after rows or columns change.
 */
public class ObjectAnchor extends CellRegion implements Anchored {

	public boolean moveWithCells;
	public boolean sizeWithCells;
	public long leftOffset,topOffset,widthSpan,heightSpan;
	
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
		moveWithCells = c.moveWithCells;
		sizeWithCells = c.sizeWithCells;
	}
	public void loadFrom(ResizableBounds bounds,Sheet2 sheet)
	{
		super.assign(bounds);
		moveWithCells = bounds.lockX;
		sizeWithCells = bounds.lockY;
	}
	/**
	 * Records the corners as absolute offsets, and the spans between them, so that applyOffsets
	 * can restore them; does nothing unless sizeWithCells is set.
	 */
	public void computeOffsets(Sheet2 sheet)
	{
		if(sizeWithCells)
		{
			leftOffset = sheet.colModel.offsetOf(getLeft(),startRow);
			topOffset = sheet.columnInfo.offsetOf(getTop(),startCol);
			widthSpan = sheet.colModel.offsetOf(getRight(),endRow) - leftOffset;
			heightSpan = sheet.columnInfo.offsetOf(getBottom(),endCol) - topOffset;
		}
	}
	/**
	 * With moveWithCells the start corner is rebuilt from its saved offset; otherwise the start
	 * stays and its offset is read again. Either way the end is placed at start plus span, so the
	 * size is kept.
	 */
	public void applyOffsets(Sheet2 sheet)
	{
		if(sizeWithCells)
		{
			if(moveWithCells)
			{
				sheet.colModel.setOffset(leftOffset);
				super.setLeft(sheet.colModel.pos);
				startRow = (short)sheet.colModel.idx;
				
				sheet.columnInfo.setOffset(topOffset);
				super.setTop(sheet.columnInfo.pos);
				startCol = (short)sheet.columnInfo.idx;
			}
			else
			{
				leftOffset = sheet.colModel.offsetOf(getLeft(),startRow);
				topOffset = sheet.columnInfo.offsetOf(getTop(),startCol);
			}
			sheet.colModel.setOffset(leftOffset+widthSpan);
			super.setRight(sheet.colModel.pos);
			endRow = (short)sheet.colModel.idx;

			sheet.columnInfo.setOffset(topOffset+heightSpan);
			super.setBottom(sheet.columnInfo.pos);
			endCol = (short)sheet.columnInfo.idx;
		}		
	}
	public void copyFrom(Anchored source)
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
		super.setTop(col);
		startCol = 0;
	}
	public void setAnchorTop(int row)
	{
		super.setLeft(row);
		startRow = 0;
	}
	/**
	 * The stored edge is exclusive: col 4 is stored as 5.
	 */
	public void setAnchorRight(int col)
	{
		super.setBottom(col+1);
		endCol = 0;
	}
	public void setAnchorBottom(int row)
	{
		super.setRight(row+1);
		endCol = 0;
	}
	@Override
	public boolean overlaps(int top, int left, int bottom, int right)
	{
		// When the end offset is zero the stored edge is exclusive, so bottom 5 means the last row
		// is 4.
		return (top <= (endCol!=0 ? getBottom() : getBottom()-1 ) && bottom >= getTop() &&
				left <= (endRow!=0 ?  getRight() : getRight()-1) && right >= getLeft());
	}
	@Override
	public boolean containsBounds(int top, int left, int bottom, int right)
	{
		return (getTop() >= top && getLeft() >= left &&	(endCol!=0 ? getBottom() : getBottom()-1) <= bottom &&
        		(endRow!=0 ? getRight() : getRight()-1) <= right);
	}
}
