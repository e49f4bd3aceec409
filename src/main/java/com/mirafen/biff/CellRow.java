package com.mirafen.biff;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;

/*
	*
	* CellRow is responsable for holding cells in a single row.
	*
*/
public class CellRow extends NestedArray
{
	/**
	 * The owning sheet is told the new element count every time the backing array changes; see
	 * setElements.
	 */
	public CellRow(Sheet2 sheet)
	{
		super(Cell.class);
		owner = sheet;
	}

	public Cell[] cells;

	// cells kept by the last saving copy, used when the copy is restored
	private Object[] savedCells;
	
	/**
	 * Columns at or beyond size() give null instead of throwing. A negative column still throws.
	 */
	public final Cell getCell(int col)
	{
		return col >= size() ? null : cells[col];
	}
	
	/**
	 * Without persist, the base class copy is used. With persist, cells are reused, cloned or
	 * restored one column at a time, following the copy context.
	 */
	@Override
	protected void copyFrom(Copyable src,
		CopyInfo context, boolean persist)
	{
		CellRow srcRow = (CellRow)src;
		
		if (persist == false)
		{
			super.copyFrom(src, context, persist);
		}
		else
		{
			CopyContext p = (CopyContext)context;

			final int srcLen = srcRow.size();

			Cell[] srcCells = srcRow.cells;

			// The destination is sized to the source before any column is touched, so every index
			// below srcLen is valid in keepCells.
			resize(srcLen, true);			

			Cell[] keepCells = cells;
			
			if (p.isRangeCopy())
			{
				if (context.restoresState())
				{
					// restore
						
					if (srcLen > 0)
					{
						// The restore starts from the cells the source kept at save time. Range
						// columns are then refreshed from the source.
						System.arraycopy(
							srcRow.savedCells, 0,
							keepCells, 0,
							size());
							
						RangeSet r = p.getCache();
						boolean[] copied = new boolean[srcLen];
						
						for (int j=0, size = r.size(); j<size; j++)
						{
							RangeBase range = r.get(j);
							
							for (int col = range.getLeft(); col <= range.getRight();
								col ++)
							{
								if (col >= srcLen)
									continue;
								
								Cell srcCell = srcCells[col];
								Cell dstCell = keepCells[col];
								
								if (srcCell == null || dstCell == null || copied[col])
									continue;
																	
								dstCell.copy(srcCell, context);
								// The column is marked once its state has moved into the
								// kept cell, so later passes do not copy it again.
								copied[col] = true;
							}
						}						
					}
				}
				else
				{
					RangeSet r = p.getCache();
					
					for (int j=0, size = r.size(); j<size; j++)
					{
						RangeBase range = r.get(j);
						
						for (int col = range.getLeft(); col <= range.getRight();
							col ++)
						{
							if (col >= srcLen)
								continue;
								
							Cell srcCell = srcCells[col];
							
							// A range copy only fills empty destination slots. Existing
							// destination cells are left as they are.
							if (srcCell == null || keepCells[col] != null)
								continue;									
								
							keepCells[col] = (Cell)srcCell.clone(context);
						}
					}
				}
			}
			else
			{
				for (int col=0; col<srcLen; col++)
				{
					Cell srcCell = srcCells[col];
					Cell dstCell = keepCells[col];
					
					// Outside a range copy, every column is replaced. A null source cell clears
					// the destination.
					if (srcCell != null)
					{
						if (context.restoresState())
						{
							Cell saved = (Cell)srcRow.savedCells[col];
								
							dstCell = keepCells[col] = saved;
							if (saved != null)
								dstCell.copy(srcCell, context);
						}
						else if (dstCell != null
							&& srcCell.getTypeCode() == dstCell.getTypeCode()
							&& srcCell.getSubtype() == dstCell.getSubtype())
						{
							dstCell.copy(srcCell, context);
						}
						else
						{
							keepCells[col] = (Cell)srcCell.clone(context);
						}
					}
					else
						keepCells[col] = null;
				}
			}
			
			// The source cells are kept so a later restoring copy can bring them back. An empty
			// row keeps nothing.
			if (context.savesState() && size() > 0)
			{
				savedCells = new CopyableValue[cells.length];
				System.arraycopy(srcCells, 0, savedCells, 0, size());
			}		
		}
	}

	/**
	 * The first column that stores a cell (blank or not), -1 for a row without cells: the left
	 * edge of the row's stored extent, as Sheet2.accumulateBounds pairs it with lastIndex.
	 */
	public final int countCells()
	{
		for (int col = 0; col < size(); col++)
			if (cells[col] != null)
				return col;
		return -1;
	}

	public final int lastIndex()
	{
		return size() - 1;
	}

	public final int count()
	{
		return size();
	}

	/**
	 * The new size is one past the index. For example, when size() is 5, ensureSize(5, x) grows
	 * the row to 6 so index 5 becomes valid.
	 */
	public void ensureSize(int size, boolean expand)
	{
		if (size >= size())
			resize(size + 1, expand);
	}

	@Override
	public com.mirafen.collation.CellArray newInstance(CopyInfo context)
	{
		return new CellRow((Sheet2)owner.copyFor(context));
	}
	
	/**
	 * Same as ensureSize without expansion, and the row never shrinks.
	 */
	public void growTo(int size)
	{
		if (size >= size())
			resize(size + 1, false);
	}
	
	@Override
	protected void setElements(Object[] values)
	{
		super.setElements(values);
		
		// The typed cells view must follow every array replacement, or getCell would read a stale
		// array.
		this.cells = (Cell[])values;
		
		if (owner != null)
			owner.setRowSize(values != null ? values.length : 0);
	}

	void growIfNeeded(int col)
	{
		if (col >= size())
			resize(col + 1, false);
	}

	public void setCell(int column, Cell c)
	{
		cells[column] = c;
	}

	boolean isInRange(int column, int dummy)
	{
		return column < size();
	}

	/**
	 * A cell that exists but has no content does not count. The result is -1 when the row has
	 * none.
	 */
	int lastOccupied()
	{
		for (int col=size(); --col>=0;)
		{
			Cell c = cells[col];
			if (c != null && c.hasContent())
				return col;
		}
		return -1;
	}
	int firstOccupied()
	{
		for (int col = -1; ++col < size();)
		{
			Cell c = cells[col];
			if (c != null && c.hasContent())
				return col;
		}
		return -1;
	}

	/**
	 * Empties the slot of the column; a column past the row is left alone.
	 */
	public void clearCell(int col)
	{
		if (col < size())
			cells[col] = null;
	}

	/**
	 * Empties count slots from start on, as far as the row reaches.
	 */
	public void clearSpan(int start, int count)
	{
		int end = Math.min(start + count, size());
		for (int col = start; col < end; col++)
			cells[col] = null;
	}

	/**
	 * Moves count cells from column from to column to. The row grows to hold the moved cells, and
	 * the slots the move leaves behind are emptied. The ranges may overlap.
	 */
	public void moveSpan(int from, int to, int count)
	{
		if (count <= 0 || from == to)
			return;
		int end = Math.min(from + count, size());
		if (end <= from)
		{
			clearSpan(to, count);
			return;
		}
		count = end - from;
		growTo(to + count - 1);
		Cell[] moved = new Cell[count];
		System.arraycopy(cells, from, moved, 0, count);
		clearSpan(from, count);
		System.arraycopy(moved, 0, cells, to, count);
	}

	/**
	 * Whether a cell is stored in one of the columns first..last.
	 */
	public boolean hasCells(int first, int last)
	{
		if (last >= size())
			last = size() - 1;
		for (int col = first; col <= last; col++)
			if (cells[col] != null)
				return true;
		return false;
	}

	/**
	 * The first column after col that holds a cell, or -1 when there is none.
	 */
	public int nextBoundary(int col)
	{
		for (int c = col + 1; c < size(); c++)
			if (cells[c] != null)
				return c;
		return -1;
	}

	/**
	 * The number of column slots of the row.
	 */
	public int getLength()
	{
		return size();
	}

	public int getCellCount()
	{
		return size();
	}

	public int getLastColumn()
	{
		return lastIndex();
	}

	/**
	 * Makes column col exist; see ensureSize.
	 */
	public void ensureColumn(int col, boolean expand)
	{
		ensureSize(col, expand);
	}

	/**
	 * Sets the number of column slots; slots past the new length are dropped.
	 */
	public void setLength(int length, boolean exact)
	{
		resize(length, exact);
	}

	/**
	 * A number that tells this row object from the others of the workbook's session.
	 */
	public int getId()
	{
		return id;
	}

	private static int nextId;
	private final int id = ++nextId;

	/**
	 * A range copy does not copy the rows in bulk, because CellRow.copyFrom handles the range
	 * columns itself.
	 */
	public static class CellRowList extends NestedArray
	{
		public CellRowList() {super(CellRow.class);}
		
		@Override
		public com.mirafen.collation.CellArray newInstance(CopyInfo context)
		{
			return new CellRowList();
		}
		
		@Override
		protected boolean shouldCopyElements(CopyInfo context)
		{
			return !(context instanceof CopyContext)
				|| !((CopyContext)context).isRangeCopy();
		}
		
		@Override
		protected void setElements(Object[] values)
		{
			super.setElements(values);

			this.rows = (CellRow[])values;
		}
		
		/**
		 * The first stored row, or size() when every slot is empty (a walk from it to the last
		 * slot visits nothing).
		 */
		public int firstIndex()
		{
			for (int i = 0; i < size(); i++)
				if (rows[i] != null)
					return i;
			return size();
		}

		/**
		 * Tidies a row after its cells changed: trailing empty slots are dropped, and a row left
		 * without cells is taken out of the list.
		 */
		public void updateRow(int row)
		{
			if (row < 0 || row >= size())
				return;
			CellRow r = rows[row];
			if (r == null)
				return;
			int last = r.lastIndex();
			while (last >= 0 && r.cells[last] == null)
				last--;
			if (last < 0)
				set(row, null);
			else if (last < r.lastIndex())
				r.resize(last + 1, true);
		}

		private CellRow[] rows;
		
		/**
		 * There is no bounds check here, so a row outside the array throws.
		 */
		public CellRow getRow(int row)
		{
			return rows[row];
		}
	}
	
	private final Sheet2 owner;
	
	@Override
	protected boolean shouldCopyElements(CopyInfo context)
	{
		return !(context instanceof CopyContext)
			|| !((CopyContext)context).isRangeCopy();
	}
}
