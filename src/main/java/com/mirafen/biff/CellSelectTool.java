/*
 * Turns mouse presses, drags and moves over the sheet grid into cell, row and column selections,
 * and decides whether a press starts dragging the existing selection. mousePressed locates the
 * clicked pane and cell into the shared cursor and range fields. It then either sets dragKind and
 * hands off to the superclass drag handling, or rewrites the selection according to Shift and
 * Control. It also sets trackRow and trackColumn, which mouseDragged reads to extend the selection
 * only along the axes that follow the mouse, and mouseReleased clears dragKind and applies a
 * pending format paste.
 */
package com.mirafen.biff;

import com.mirafen.ui.Handle;
import com.mirafen.ui.TextHost;

public class CellSelectTool extends SelectTool
{
	/**
	 * Reused by every press: each mousePressed overwrites its rows and columns before passing it
	 * to select.
	 */
	Range range = new Range();

	public CellSelectTool(EditHost m,
		short cursor, boolean copyable)
	{
		super(m, cursor, copyable);
	}
	
	@Override
	public boolean mousePressed()
	{	
		// Cleared first so a press that neither lands in the selection nor picks a drag kind keeps
		// none from an earlier press; only a non-null dragKind reaches super.mousePressed.
		dragKind = null;
		
		final Grid sheet = (Grid)getComponent();

		final EditHost m = sheet.getGridView();

		final boolean formulaEditing =
			sheet.getController().getActiveEditor() instanceof TextHost;
		
		// While a header cursor editor is open, a click does not change the selection; while a
		// cell is edited it does, and the edit then takes the reference or ends
		// (selectionMovedInEdit).
		if (!m.isEditing()
			|| !formulaEditing || m.activeEditor != null)
		{
			sheet.requestFocus();

			final SelectionList selection = sheet.getSelection();
			
			int x = getMouseX();
			int y = getMouseY();
			
			int cellIndex = sheet.findPane(x, y);
			
			// no cell here
			if (cellIndex < 0)
				return true;
			
			sheet.setPickPane(cellIndex, cursor);
			
			final SheetPainter cellUnitGrid =
				sheet.getPane(cellIndex, 127);

			// Both axes follow the mouse unless the press lands in a header, where the matching
			// flag is turned off below.
			trackColumn = true;
			trackRow = true;
			// can the selection be dragged?
			if (sheet.getController().isDragEnabled())
			{		
				// in selection ?
				if (selection.getMode() == 0
					&& selection.count() > 0)
				{
					// -1 marks an axis clicked in its header: a row-header click leaves col at -1
					// and a column-header click leaves row at -1, which steers the header branches
					// of the loop below.
					int col = -1;
					int row = -1;
										
					if (x < cellUnitGrid.columnAxis.labelStart ||
						x > cellUnitGrid.columnAxis.headerLimit)
					{
						if (cellUnitGrid.columnAxis.locate(x,
							cursor, false))
						{
							col = cursor.getColumn();
						}
						else
						{
							// A point that locates no column ends the press with the selection
							// unchanged.
							return true;
						}
					}
					if (y > cellUnitGrid.rowAxis.headerLimit)
					{
						if (cellUnitGrid.rowAxis.locate(y, cursor, false))
						{
							row = cursor.getRow();
						}
						else
						{
							return true;
						}
					}
					// does the selection contain the mouse?
					for (int i=0; i<selection.count(); i++)
					{
						RangeBase range = selection.get(i);
				
						boolean fullColumns = range.isAllColumns();
						boolean fullRows = range.isAllRows();
				
						if (col > -1 && row > -1)
						{
							if (col >= range.getLeft()
						 		&& col <= range.getRight()
								&& row >= range.getTop()
								&& row <= range.getBottom())
							{
								// isAllColumns means the range spans whole rows, so it drags as
								// ROWS; isAllRows spans whole columns and drags as COLUMNS.
								if (fullColumns && fullRows)
									dragKind = CursorKind.RANGE;
								else if (fullColumns)
									dragKind = CursorKind.ROWS;
								else if (fullRows)
									dragKind = CursorKind.COLUMNS;
								else if (!sheet.hasBinding()
									|| sheet.getBinding().getSource() == null)
									dragKind = CursorKind.RANGE;
								else
									dragKind = CursorKind.BOUND;
								break;
							}
						}
						else if (
							(fullColumns && row >= range.getTop()
							&& row <= range.getBottom())
							)
						{
							// A row-header click (col -1) inside a whole-row range drags those
							// rows.
							dragKind = CursorKind.ROWS;
							break;
						}
						else if ((fullRows && col >= range.getLeft()
							&& col <= range.getRight()))
						{
							// A column-header click (row -1) inside a whole-column range drags
							// those columns; a corner click, with both at -1, matches no range.
							dragKind = CursorKind.COLUMNS;
							break;
						}
					}
					if (dragKind != null)
					{
						// A press inside the selection starts a drag and returns before the
						// selection is touched, so the ranges being dragged stay as they are.
						sheet.getController().setTracking(false);
						super.mousePressed();
						return true;
					}
				}
			}
			
			if (x >= cellUnitGrid.columnAxis.labelStart &&
				x <= cellUnitGrid.columnAxis.headerLimit)
			{
				// row header, select whole rows
				range.setColumns(0, 16383);
				cursor.setColumn(cellUnitGrid.columnAxis.firstVisible());
				// Cleared so mouseDragged keeps whole rows instead of taking a column from the
				// mouse x.
				trackColumn = false;
			}
			else if (cellUnitGrid.columnAxis.locate(x,
					cursor,
					false))
			{
				range.setColumn(cursor.getColumn());
			}
			else
			{
				return true;
			}
			if (y <= cellUnitGrid.rowAxis.headerLimit)
			{
				// column header, select whole columns
				range.setRows(0, 1048575);
				cursor.setRow(cellUnitGrid.rowAxis.firstVisible());
				trackRow = false;
			}
			else if (cellUnitGrid.rowAxis.locate(y, cursor, false))
			{
				range.setRow(cursor.getRow());
			}
			else
			{
				return true;
			}
			// Design mode selects the range directly and skips the modifier handling and the drag
			// choice below.
			if (Grid.isDesignMode())
			{
				sheet.select(range.getTop(), range.getLeft(),
					range.getBottom(), range.getRight(), cursor.getRow(),
					cursor.getColumn(),
					cursor.getRow(), cursor.getColumn(), false);
			}
			else
			{
				final boolean fullColumns = range.isAllColumns();
				final boolean fullRows = range.isAllRows();
				// Shift+Control on a header widens to entire rows, entire columns or, for the
				// corner where both flags hold, the whole sheet.
				if ((isShiftDown() && isControlDown())
					&& (fullColumns
					|| fullRows)
					)
				{
					if (fullColumns)
					{
						if (fullRows)
						{
							selection.selectAll(true);
						}
						else
						{
							selection.selectEntireRows(true);
						}
					}
					else
					{
						selection.selectEntireColumns(true);		
					}
				}
				else
				{
					boolean setCursor = true;		
					// With a selection present, Control adds the clicked cell as a new area, and
					// Shift sets the last range and moves the active cell to the click at the
					// current active index; both skip the select call. Without modifiers, a
					// selection of several areas is cleared first.
					if (isShiftDown() || isControlDown())
					{
						if (selection.count() > 0)
						{
							setCursor = false;
							if (isControlDown())
							{
								selection.addCell(range.getTop(), range.getLeft());
								selection.setLastRange(range);
							}
							else
							{
								selection.setLastRange(range);
								selection.setActiveCell(cursor.getRow(),
									cursor.getColumn(),
									selection.getActiveIndex());			
							}
						}
					}
					else if (selection.count() != 1)
					{
						selection.clear();
					}
					if (setCursor)
					{					
						sheet.select(range.getTop(), range.getLeft(),
							range.getBottom(), range.getRight(), cursor.getRow(),
							cursor.getColumn(),
							cursor.getRow(), cursor.getColumn(), true);
					}				
				}
				// The drag kind follows the new selection: several areas or the whole sheet drag
				// as RANGE, a single range on a sheet with a bound source as BOUND, and an empty
				// selection starts no drag.
				if (isDragAllowed())
				{
					if ((fullColumns
						&& fullRows) 
						|| selection.count() > 1)
						dragKind = CursorKind.RANGE;
					else if (fullColumns)
						dragKind = CursorKind.ROWS;
					else if (fullRows)
						dragKind = CursorKind.COLUMNS;
					else
					{
						if (selection.count()  > 0)
						{
							if (sheet.hasBinding()
								&& sheet.getBinding().getSource() != null)
								dragKind = CursorKind.BOUND;
							else
								dragKind = CursorKind.RANGE;
						}
						else
							dragKind = null;
					}
				}
			}
		}
		
		if (m.activeEditor != null)
			m.selectionMovedInEdit();
		// The drag handle starts only when a branch above chose a drag kind.
		if (dragKind != null)
		{
			super.mousePressed();
		}
		return true;
	}

	@Override
	public boolean mouseReleased()
	{
		boolean ret = super.mouseReleased();
			
		dragKind = null;
		// a format painter source waiting (createPendingRange) goes onto the cells picked
		if (isPending())
		{
			try
			{
				host.pasteFormats(true);
			}
			catch (com.mirafen.CellException e)
			{
				getCurrentSheet().showError(e);
			}
		}
		
		return ret;
	}
	
	@Override
	public boolean mouseDragged()
	{
		Grid sheet = (Grid)getComponent();
		SelectionList selection = sheet.getSelection();
		SheetPainter cellUnitGrid;
	
		Cell2 cell;
		int x, y;
	
		final boolean formulaEditing =
			sheet.getController().getActiveEditor() instanceof TextHost;
		EditHost m = (EditHost)this.grid;
			
		// Ignores drags under the same condition in which mousePressed leaves the selection alone:
		// editing a formula with no active editor.
		if (m.isLocked()
			|| (m.isEditing()
			&& formulaEditing && m.activeEditor == null))
		{
			return true;
		}

		if (selection.count() == 0
			|| Grid.isDesignMode())
		{
			return true;
		}
	
		// The cell is passed to pickCell and read back to move the active cell.
		cell = selection.extendCorner();

		x = getMouseX();
		y = getMouseY();

		// trackRow and trackColumn, set by the press, tell pickCell which axes to take from the
		// mouse.
		cellUnitGrid = sheet.getPane(sheet.findNearestPane(x, y), 127);
		cellUnitGrid.pickCell(x, y, cell, trackRow, trackColumn);
		selection.setActive(cell.getRow(), cell.getColumn());

		// keep the picked cell in view along the axes that follow the mouse (a heading drag
		// keeps the whole rows or columns, whose far end is not to be shown)
		m.showCell(trackRow ? cell.getRow() : sheet.firstVisibleRow(),
			trackColumn ? cell.getColumn() : sheet.firstVisibleCol(), true);
		// a formula being edited takes the range picked so far in place of the cell
		if (m.activeEditor != null)
			m.selectionMovedInEdit();
	
		return true;
	}

	@Override
	public boolean mouseMoved()
	{	
		// Returns false as the superclass does, before any pane lookup.
		if (super.mouseMoved() == false)
			return false;
		
		final Grid sheet = (Grid)getComponent();
					
		int x = getMouseX();
		int y = getMouseY();
				
		int cellIndex = sheet.findPane(x, y);
		
		if (cellIndex < 0)
			return true;
			
		SheetPainter cellUnitGrid =
			sheet.getPane(cellIndex, 127);
		
		// Over the row headings below the column headings, or over the column headings, a distinct
		// cursor is shown unless Shift and Control are both held, which falls back to code 22, the
		// short constructor's default.
		if (x <= cellUnitGrid.columnAxis.headerEnd)
		{
			setCursor(y > cellUnitGrid.rowAxis.headerEnd &&
				(!isShiftDown() || !isControlDown())
					? (short) 26 : (short) 22);
		}
		else
		{
			setCursor(y <= cellUnitGrid.rowAxis.headerEnd &&
				(!isShiftDown() || !isControlDown()) ? (short) 27 : (short) 22);
		}
		
		return true;
	}
	
	/**
	 * Package constructor using cursor code 22 with copyable set.
	 */
	CellSelectTool(EditHost m)
	{
		super(m,
			(short)22,
			true);
	}

	/**
	 * Scratch cell that the axis locate calls fill with the clicked row and column; it also
	 * supplies the active cell passed to select.
	 */
	Cell2 cursor = new Cell2();

	@Override
	protected Handle createHandle(Handle.Mode context)
	{
		// The drag handle is built over the current sheet's selection.
		return new CursorKind(this,
			context,
			getCurrentSheet().getSelection());
	}
}
