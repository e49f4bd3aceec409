package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.textlayout.Rect;

class RowHeightTool extends SheetObject
{
	@Override
	public boolean mouseMoved()
	{
		if (grid.isMoving() || grid.isResizing())
		{
			// no sizing during move/resize
			return false;
		}
		
		final Grid sheet = (Grid)getComponent();

		boolean ret = false;

		int x = getMouseX();
		final int y = getMouseY();

		// For an edge pick operation we want to prioritize
		// a hit on the current cell over an adjacent cell.

		int pickY = y;
		
		// Below the header band, the pick point is moved up by the margin so an edge hit prefers
		// the cell above it.
		if (y > sheet.getPane(3, 127).rowAxis.labelStart+ROW_MARGIN)
		{
			pickY -= ROW_MARGIN;
		}
		
		int cellIndex = sheet.findPane(x, pickY);
		if (cellIndex < 0)
			return ret;

		final SheetPainter cellUnitGrid =
			sheet.getPane(cellIndex, 127);

		final AxisLayout dataAxis = cellUnitGrid.columnAxis;

		// only inside the row header
		if (((EditHost)grid).isEditing() || x < dataAxis.labelStart 
			|| x > dataAxis.labelEnd)
			return ret;
		
			
		final AxisLayout cellAxis = cellUnitGrid.rowAxis;
		// look for a row edge near the mouse
		for (int i=-1; i<cellAxis.visibleCount; i++)
		{
			// Index -1 stands for the bottom edge of the column header. Dragging it changes the
			// default row height.
			if (i == -1)
			{
				this.row = -1;
				this.startEdgePos = cellAxis.labelEnd;
				this.edgePos = this.startEdgePos;
				this.startHeight = this.startEdgePos - cellAxis.labelStart;
			}
			else
			{
				this.row = cellAxis.spans[i].index;
				this.startEdgePos = cellAxis.spans[i].end;
				
				this.edgePos = this.startEdgePos;
				this.startHeight = cellAxis.spans[i].getLength();
			}
				
			offset = y - edgePos;
			
			int min = -ROW_MARGIN;
			int max = ROW_MARGIN;
			// The hit zone is limited to under half of each neighbouring row. For example, with a
			// 6-pixel row, minLow is -2 instead of -4.
			int minLow = -(startHeight / 2 - 1);
			int minHigh = i != cellAxis.visibleCount - 1
				? cellAxis.spans[i + 1].getLength() / 2 - 1
				: max;
				
			if (minLow > min)
				min = minLow;
				
			if (minHigh < max)
				max = minHigh;
			
			if (offset >= min && offset <= max )
			{
				// below the edge, pick up the hidden rows that follow.
				while (offset > 0
					&& row < cellAxis.maxIndex
					&& row >= cellAxis.firstIndex
					&& !cellAxis.isVisible(row + 1))
				{
					row++;
					startHeight = 0;
				}
				return true;
			}
		}

		return ret;
	}
	
	
	
	public void applyRowHeight()
	{
		// draws the track line at the current edge position
		if (!((Grid) getComponent()).getController().isOutlineDrag())
			return;
			
		Rect grid;
			
		grid = ((Grid) getComponent()).getTrackRect();
		grid.set(0, edgePos, 32000, edgePos + 1);
		((Grid) getComponent()).drawTrackRect(grid);			
	}
	
	@Override
	public boolean mouseDragged()
	{
		if (!isCanceled() && getMouseY() != edgePos + offset)
		{
			// erase the old track line and draw the new one
			applyRowHeight();

			// Subtracting the press offset keeps the line on the edge instead of under the mouse.
			int newStartRow = getMouseY() - offset;			
			edgePos = newStartRow;
			applyRowHeight();
			
			// When outline dragging is off, the size is applied right away on every drag step.
			if (!((Grid) getComponent()).getController().isOutlineDrag())
				mouseReleased();
		}
		
		return true;
	}

	@Override
	public boolean mouseDoubleClicked()
	{
		Grid s = (Grid)getComponent();

		try
		{
			// isRowSelected is true when the row lies outside every whole-row selection. In that
			// case only this row is fitted.
			if (isRowSelected())
			{
				if (row >= 0)
					s.autoFit(row, 0, row, 16383, true, false);
			}
			else
			{
				SelectionList selection = s.getSelection();
				
				for (int i=0; i<selection.count(); i++)
				{
					if (selection.get(i).isAllColumns())
						s.autoFit(selection.get(i).getTop(),
							0,
							selection.get(i).getBottom(),
							16383, true, false);
				}				
			}
			
			s.refresh();

		}
		catch (CellException e)
		{
			((Grid) getComponent()).reportError(e);

		}

		return true;
	}
	
	@Override
	public boolean mousePressed()
	{
		applyRowHeight();

		return true;
	}	
	
	@Override
	public boolean mouseReleased()
	{
		// edgePos - startEdgePos is the change of the row height.
		applyRowHeight();			
	
		EditHost m = ((EditHost)this.grid);
		Grid s = m.sheet;
		
		int pixelsPerInch =
			s.getPane(s.getCurrentPane(), 127).cellHeight;

		// pixels to twips
		int height =	
			(startHeight + (edgePos - startEdgePos)) *
				(1440) + pixelsPerInch/2;
				
		height /= pixelsPerInch;
				
		// The result is clamped to the range 0 to 28800 twips.
		if (height > 28800)
			height = 28800;
		if (height < 0)
			height = 0;
				
		final SelectionList selection = s.getSelection();

		final SelectionWriter w = m.getSelectionWriter();
		
		if (row != -1)
		{
			boolean f = true;
			// is the row part of a selection of whole rows?
			for (int i=0; i<selection.count(); i++)
			{
				if (selection.get(i).isAllColumns())
				{
					int top = selection.get(i).getTop();
					int bottom = selection.get(i).getBottom();
					
					if (top <= row && bottom >= row)
					{
						f = false;
						break;
					}
				}
			}
		
			try
			{
				if (m.isUndoEnabled())
				{
					m.addEdit(UndoableEdit.createReplace(s,
						"Row Height"));				
				}

				// When the row lies inside a whole-row selection, every whole-row selection gets
				// the new height.
				if (f)
				{
					w.setRowHeight(row, row, height, false, false);
				}
				else
				{
					for (int i=0; i<selection.count(); i++)
					{
						if (selection.get(i).isAllColumns())
							w.setRowHeight(selection.get(i).getTop(),
								selection.get(i).getBottom(), height, false, false);
					}				
				}
			}
			catch (CellException e)
			{
				((Grid) getComponent()).reportError(e);
			}
		}
		else
		{
			w.setDefaultRowHeight(height);
		}

		return true;
	}
	
	static private int ROW_MARGIN = 4;
	
	// Mouse offset from the edge
	int offset;

	// edge pixel values, at the start and while dragging
	int startEdgePos;
	int edgePos;

	// row height when the drag started
	int startHeight;
	
	RowHeightTool(EditHost m)
	{
		super(m, (short)24, false); 
	}

	boolean isRowSelected()
	{
		final SelectionList selection = ((Grid)getComponent()).getSelection();
		final int row = this.row;
		
		for (int i=0; i<selection.count(); i++)
		{
			if (selection.get(i).isAllColumns())
			{
				int top = selection.get(i).getTop();
				int bottom = selection.get(i).getBottom();
				
				if (top <= row && bottom >= row)
				{
					return false; 
				}
			}
		}
		
		return true;		
	}
	
	int row; // current row, -1 for the header
}
