/*
 * Applies a style change over a sheet range, or to a single style; subclasses supply adjustCell
 * and finishCell, which modify a style copy. fillRange and fillStyle set the sheet and workbook
 * and then call process. process flushes the workbook's format table, then either converts the one
 * style in resultCell or walks the range in processRange. Afterwards it refreshes the sheet area
 * or notes a book change. prepareCell writes the index of the interned result back into the source
 * style, so later calls for that source can read it through getStatAt.
 */
package com.mirafen.biff;

/**
*
* internal class used to perform fill operations
*/
public abstract class FillOperation
{
	public Workbook book;

	Sheet2 sheet;

	public boolean keepStyle;

	/**
	 * When true, prepareCell returns cachedCell for every cell, and cloneCell ORs cachedCell's
	 * flag fields into the copy.
	 */
	boolean useCached;

	CellStyle2 cachedCell;

	Range range;

	/**
	 * During the cell walk, firstRow and lastRow hold the current cell's row and column index. The
	 * whole-row and whole-column steps set them to other positions before calling unmapStyle or
	 * remapStyle.
	 */
	int firstRow;

	int lastRow;

	Cell current;

	public boolean fullLoop;
	
	/**
	 * Set to true just before the cell walk in processRange; processRange clears it after the
	 * walk, and process clears it again in its finally block.
	 */
	boolean busy;

	/**
	 * Non-null only inside fillStyle, where its single slot carries the style in and the converted
	 * style back out.
	 */
	CellStyle2[] resultCell;

	FillOperation()
	{
		range = new Range();
	}

	public FillOperation(Sheet2 sheet, Range range)
	{
		this.range = new Range(range);
		this.sheet = sheet;
		book = sheet.workbook;
		fullLoop = true;
	}

	public abstract void adjustCell(CellStyle2 style);

	public abstract void finishCell(CellStyle2 style);	

	/**
	 * quitEarly becomes true only when the work finishes without throwing; otherwise the finally
	 * block calls book.resetRanges before the exception propagates. The refresh or noteChange call
	 * runs in both cases.
	 */
	protected CellStyle2 process(boolean preserveErrors)
	{
		boolean quitEarly = false;
		try
		{
			current = null;
			// Clears per-style state cached in earlier passes before any style is prepared.
			book.formatTable.flush();

			if (resultCell != null)
			{
				resultCell[0] = prepareCell(resultCell[0]);
			}
			else
			{
				processRange(preserveErrors);
			}
			quitEarly = true;
		}
		finally
		{
			busy = false;
			if (quitEarly == false)
			{
				book.resetRanges();
			}
			if (resultCell != null)
			{
				book.noteChange();
			}
			else
			{
				sheet.refreshArea(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), false, preserveErrors);
			}
		}
		return resultCell == null ? null : resultCell[0];
	}

	void fillRange(Sheet2 sheet, int col1, int col2, int row1, int row2,
			boolean preserveErrors)
	{
		range.setBounds2(col1, col2, row1, row2);
		this.sheet = sheet;
		book = sheet.workbook;
		fullLoop = true;
		process(preserveErrors);
	}

	/**
	 * resultCell is reset in the finally block, so a later fillRange, which tests it in process,
	 * takes the range path even if this call threw.
	 */
	CellStyle2 fillStyle(Sheet2 sheet, CellStyle2 cell, boolean preserveErrors)
	{
		this.sheet = sheet;
		book = sheet.workbook;
		resultCell = new CellStyle2[] {
			cell
		};
		fullLoop = true;
		CellStyle2 result;
		try
		{
			result = process(preserveErrors);
		}
		finally
		{
			resultCell = null;
		}
		return result;
	}

	/**
	 * With keepStyle false, a source style that already carries an index yields the stored style
	 * at that index. Otherwise the source is cloned, finished and interned, and the interned
	 * style's table index is written back into the source. With keepStyle true every call clones
	 * and finishes the style again.
	 */
	CellStyle2 prepareCell(CellStyle2 cell)
	{
		CellStyle2 result;
		if (useCached)
		{
			result = cachedCell;
		}
		else
		{
			if (cell.hasIndex() && keepStyle == false)
			{
				result = book.getStatAt(cell.getIndex());
			}
			else
			{
				CellStyle2 copy = (CellStyle2) cell.clone(book.getCalcSettings());
				finishCell(copy);
				result = book.internStyle(copy);
				cell.setIndex(book.formatTable.indexOf(result));
			}
		}
		return result;
	}

	CellStyle2 cloneCell(CellStyle2 cell)
	{
		// Always clones, unlike prepareCell, and interns the result so that equal styles share one
		// object.
		cell = (CellStyle2) cell.clone(book.getCalcSettings());
		if (useCached)
		{
			cell.flagsA |= cachedCell.flagsA;
			cell.flagsB |= cachedCell.flagsB;
			cell.flagsC |= cachedCell.flagsC;
			cell.flagsD |= cachedCell.flagsD;
			cell.flagsE |= cachedCell.flagsE;
			cell.flagsF |= cachedCell.flagsF;
		}
		else
		{
			adjustCell(cell);
		}
		return book.internStyle(cell);
	}

	/**
	 * Walks y1..y2 one run of fillRuns at a time. For each run of updateRuns it compares two
	 * merges: one with the row style before conversion (converted afterwards) and one with the
	 * converted row style. The first is written to the run's rectangle only when the two are
	 * different objects. reverse flips both the merge order and the axis the runs cover.
	 */
	void copyRows(int y1, int y2, RunList fillRuns, RunList updateRuns, boolean reverse)
	{
		Range r = new Range();
		for (int y = y1; y <= y2;)
		{
			CellRun rowRun = fillRuns.nodeAt(y);
			int yn = Math.min(y2, rowRun.getEnd());
			CellStyle2 rowStyle = rowRun.getStyle();
			CellStyle2 rowStyle2 = prepareCell(rowStyle);
			for (CellRun cellRun = updateRuns.getHead(); cellRun != null; cellRun = cellRun.next)
			{
				CellStyle2 cellStyle = cellRun.getStyle();

				CellStyle2 style1;
				CellStyle2 style2;
				if (reverse)
				{
					style1 = prepareCell(sheet.mergeStyle(cellStyle, rowStyle));
					style2 = sheet.mergeStyle(cellStyle, rowStyle2); 
				}
				else
				{					
					style1 = prepareCell(sheet.mergeStyle(rowStyle, cellStyle));
					style2 = sheet.mergeStyle(rowStyle2, cellStyle); 
				}
				
				if (style1 != style2)
				{
					if (reverse)
					{
						// In reverse mode y counts columns, so the rectangle is built from the
						// update run's start, y, the run's end and yn.
						r.setBounds2(cellRun.getStart(), y, cellRun.getEnd(), yn);
					}
					else
					{							
						r.setBounds2(y, cellRun.getStart(), yn, cellRun.getEnd());
					}
					style1.release();
					sheet.setStyleInRange(r.getTop2(), r.getLeft(), r.getBottom(), r.getRight(), style1);
				}
				
			}
			// Resumes after the run end clipped to y2; e.g. with y1 = 0, y2 = 9 and a run ending
			// at 3, rows 0..3 are handled and the next pass starts at 4.
			y = yn + 1;
		}
	}

	private void processRange(boolean preserveErrors)
	{
		// works on a local copy; the field keeps its value
		boolean fullLoop = this.fullLoop;
		boolean cleanupPending = false;
		boolean anyChanges = false;

		boolean allColumns = range.isAllColumns();
		boolean allRows = range.isAllRows();

		if (allColumns && allRows && book.sheetCount() == 1)
		{
			lastRow = 1;
			firstRow = 1;
			// a whole-sheet fill in a single-sheet book also updates the stored styles from index 21 on
			for (int index = 21; index < book.getStyleCount(); index++)
			{
				CellStyle2 style = book.getStatAt(index);
				// Skips the sheet's default, row and column styles.
				if (style != sheet.defaultStyle && style != sheet.rowStyle && style != sheet.columnStyle)
				{
					finishCell(style);
				}
			}
		}

		// Handles a column-wise fill. Unless the range covers all columns, column runs are copied
		// into the cell rows first. unmapStyle then runs separately on the first, inner and last
		// columns, with lastRow holding the column start. For left 2 and right 6 the calls cover
		// 2..2, 3..5 and 6..6; a one-column range makes only the first call.
		if (allRows || (allColumns && range.getBottom() == 1048575))
		{
			
			if (allColumns == false)
			{
				copyRows(
					range.getLeft(),
					range.getRight(),
					this.sheet.colModel, sheet.columnInfo, true);
			}
			fullLoop = false;
			firstRow = range.getTop2() + 1;
			lastRow = range.getLeft();
			int columnSpan = range.getColumnCount();

			sheet.colModel.unmapStyle(lastRow, lastRow, this);

			if (columnSpan > 2)
			{
				lastRow++;
				sheet.colModel.unmapStyle(lastRow, range
					.getRight() - 1, this);

			}
			if (columnSpan > 1)
			{
				lastRow = range.getRight();
				sheet.colModel.unmapStyle(lastRow, range
					.getRight(), this);
			}
		}

		if (allColumns)
		{
			// A range covering all columns, starting below row 0 and running to the last row,
			// remaps rows 0 to top - 1 through columnInfo.
			if (range.getTop2() > 0 && range.getBottom() == 1048575)
			{
				fullLoop = false;
				this.firstRow = 0;
				lastRow = range.getLeft() + 1;
				sheet.columnInfo.remapStyle(this.firstRow, range.getTop2() - 1, this);
			}
			else
			{

				if (allRows == false)
				{
					copyRows(
						range.getTop2(),
						range.getBottom(),
						this.sheet.columnInfo, sheet.colModel, false);
				}

				fullLoop = false;
				firstRow = range.getTop2();
				lastRow = range.getLeft() + 1;

				int yn = range.getBottom();
				if (allRows)
				{
					//skip trailing runs that still carry the anchor style
					CellRun run = sheet.rowRun(yn);
					while ( run != null && run.getStyle() == book.getCellsAnchor())
					{
						run = run.getPrev();
					}
					// yn becomes -1 when every run from the bottom upward carries the anchor
					// style, which leaves nothing to unmap below.
					yn = run != null ? run.getEnd() : -1; 
				}
				// Uses the same first, inner and last split as for columns: firstRow 4 with yn 9
				// unmaps 4..4, 5..8 and 9..9, and yn equal to firstRow unmaps one row.
				if (yn >= firstRow)
				{
					int rowSpan = yn - firstRow + 1;
					
					sheet.columnInfo.unmapStyle(firstRow, firstRow, this);

					if (rowSpan > 2)
					{
						firstRow++;
						sheet.columnInfo.unmapStyle(firstRow, yn - 1, this);
					}

					if (rowSpan > 1)
					{
						firstRow = yn;
						sheet.columnInfo.unmapStyle(firstRow, firstRow, this);
					}
					
				}
			}

			
		}

		busy = true;

		// Read once for the pass. In a protected book, a cell whose format changed and that is
		// formatted gets a new modification stamp.
		boolean protectedFlag = book.isProtected();

		// fullLoop stays true only when neither the whole-row nor the whole-column step ran; it
		// selects CellRangeWalker over RangeIterator.
		if (fullLoop)
		{
			CellRangeWalker walker = new CellRangeWalker(sheet, range);
			if (walker.begin())
			{
				do
				{
					firstRow = walker.rowIndex;
					lastRow = walker.colIndex;

					current = walker.cell;
					CellStyle2 oldCell = walker.cell.style;
					CellStyle2 cell = prepareCell(walker.cell.style);
					walker.cell.setStyle(cell);

					boolean applyStyle = false;
    			if (oldCell.format != cell.format)
    			{
    				anyChanges = true;
    				applyStyle = protectedFlag && walker.cell.isFormatted();
    			}

    			// continue inside a do-while jumps to the moveNext condition, so a skipped cell
    			// still advances the walk. Its style has already been replaced by this point.
    			if (walker.cell.isBlank())
    			{
    				continue;
    			}

    			// An empty cell left with the anchor style jumps the row to its next boundary and
    			// marks the rows for clearing after the loop.
    			if (walker.cell.isEmpty() && walker.cell.style == book.getCellsAnchor())
    			{
    				walker.rowData.nextBoundary(lastRow);
    				cleanupPending = true;
    				continue;
    			}

    			if (applyStyle)
    			{
    				walker.cell.stamp(++book.modCount);
    			}
				}while(walker.moveNext());
			}
		}
		else
		{
			// Runs the same per-cell steps as the branch above, driven by RangeIterator.
			RangeIterator walker = new RangeIterator(sheet, range);
			if (walker.start())
			{
				do
				{
					firstRow = walker.currentRow;
					lastRow = walker.colIndex;

					current = walker.cell;
					
					CellStyle2 oldCell = walker.cell.style;
					CellStyle2 cell = prepareCell(walker.cell.style);
					walker.cell.setStyle(cell);

					boolean applyStyle = false;
    			if (oldCell.format != cell.format)
    			{
    				anyChanges = true;
    				applyStyle = protectedFlag && walker.cell.isFormatted();
    			}

    			if (walker.cell.isBlank())
    			{
    				continue;
    			}

    			if (walker.cell.isEmpty() && walker.cell.style == book.getCellsAnchor())
    			{
    				walker.row.nextBoundary(lastRow);
    				cleanupPending = true;
    				continue;
    			}

    			if (applyStyle)
    			{
    				walker.cell.stamp(++book.modCount);
    			}
				}while(walker.nextCell());
			}
		}

		// Display invalidation and row clearing each run once per pass, after all cells have been
		// processed.
		if (anyChanges)
		{
			book.invalidateDisplay();
		}
		
		busy = false;

		
		if (cleanupPending)
		{
			sheet.clearRows(range.getTop2(), range.getBottom());
		}
	}
}
