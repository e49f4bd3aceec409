package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.textlayout.SpatialIndex;

/**
 * A record kept in a sheet's region index (merged areas, conditional format and validation
 * areas, drawing objects, pivot ranges). The sheet tells its records about every edit of a range
 * through a {@link Change}; a record answers whether it takes part, is moved, resized, copied or
 * cut, and is linked with other records into a chain through copyFrom/snapshot while the sheet
 * sorts them.
 */
public interface CellRecord extends SpatialIndex.Entry, CellArray
{
	/**
	 * The kind of a record in the region index; searches of the index name the kind they want.
	 */
	public static class Flag extends SpatialIndex.Entry.Anchor
	{
		private final String name;

		public Flag(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	/** records the sheet keeps for cells (the default kind of a plain region) */
	public static final Flag CELL_KIND = new Flag("cell");
	/** drawing objects anchored to cells */
	public static final Flag OBJECT_KIND = new Flag("object");
	/** header regions */
	public static final Flag DEFAULT_KIND = new Flag("default");
	/** pivot table ranges */
	public static final Flag REGION_KIND = new Flag("region");
	/** merged areas and conditional format areas */
	public static final Flag TYPE = new Flag("type");
	/** data validation areas */
	public static final Flag VALIDATION_TYPE = new Flag("validation");
	/** records that a derived style leaves alone */
	public static final Flag FLAG_H = new Flag("hidden");
	/** pivot format views */
	public static final Flag FLAG_FORMAT = new Flag("format");
	/** pivot value views */
	public static final Flag FLAG_VALUES = new Flag("values");
	/** pivot table records */
	public static final Flag FLAG_TABLE = new Flag("table");

	/**
	 * One edit of a sheet range as its records see it. The type tells what happened: 0 a format
	 * change (detail = the format mode), 1 a clear, 2 a copy or move (detail = the copy mode), 3 a
	 * shift of cells (detail 1 insert, 2 delete), 4 an inserted and 5 a removed range. X1/Y1 is
	 * the first row and column, X2/Y2 the last row and column of the source range.
	 */
	public static class Change
	{
		public static final short FORMAT = 0;
		public static final short CLEAR = 1;
		public static final short COPY = 2;
		public static final short SHIFT = 3;
		public static final short INSERT = 4;
		public static final short DELETE = 5;

		private final short type;
		private final short detail;
		private final Sheet2 sheet;
		private final int x1, y1, x2, y2;
		private final Sheet2 target;
		private final int targetRow, targetCol;
		private final boolean adjust;

		protected Change(short type, short detail, Sheet2 sheet, int x1, int y1, int x2, int y2,
				Sheet2 target, int targetRow, int targetCol, boolean adjust)
		{
			this.type = type;
			this.detail = detail;
			this.sheet = sheet;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.target = target;
			this.targetRow = targetRow;
			this.targetCol = targetCol;
			this.adjust = adjust;
		}

		/**
		 * A format change of the given mode over a range of one sheet.
		 */
		public static Change createSubtyped(short mode, Sheet2 sheet, int x1, int y1, int x2, int y2)
		{
			return new Change(FORMAT, mode, sheet, x1, y1, x2, y2, sheet, x1, y1, false);
		}

		/**
		 * A copy (or move) of the source range to the range starting at targetRow/targetCol.
		 */
		public static Change createChanged(short mode, Sheet2 sheet, int x1, int y1, int x2, int y2,
				Sheet2 target, int targetRow, int targetCol, boolean adjust)
		{
			return new Change(COPY, mode, sheet, x1, y1, x2, y2, target, targetRow, targetCol, adjust);
		}

		/**
		 * A shift of the cells of the source range to targetRow/targetCol by an insertion or a
		 * deletion.
		 */
		public static Change createFlagged(Sheet2 sheet, int x1, int y1, int x2, int y2,
				Sheet2 target, int targetRow, int targetCol, boolean insert, boolean delete)
		{
			return new Change(SHIFT, (short) (insert ? 1 : delete ? 2 : 0), sheet, x1, y1, x2, y2,
					target, targetRow, targetCol, false);
		}

		public static Change createClear(Sheet2 sheet, int x1, int y1, int x2, int y2)
		{
			return new Change(CLEAR, (short) 0, sheet, x1, y1, x2, y2, sheet, x1, y1, false);
		}

		public static Change createInsert(Sheet2 sheet, int x1, int y1, int x2, int y2)
		{
			return new Change(INSERT, (short) 0, sheet, x1, y1, x2, y2, sheet, x1, y1, false);
		}

		public static Change createDelete(Sheet2 sheet, int x1, int y1, int x2, int y2)
		{
			return new Change(DELETE, (short) 0, sheet, x1, y1, x2, y2, sheet, x1, y1, false);
		}

		public short getType()
		{
			return type;
		}

		public short getDetail()
		{
			return detail;
		}

		public Sheet2 getSheet()
		{
			return sheet;
		}

		public int getX1()
		{
			return x1;
		}

		public int getY1()
		{
			return y1;
		}

		public int getX2()
		{
			return x2;
		}

		public int getY2()
		{
			return y2;
		}
	}

	/**
	 * The records an edit has to cut. A record that is touched by the edited range without being
	 * inside it is tracked; applyPending cuts the edited range out of every tracked record (the
	 * record replaces itself by the pieces left, see setBounds), and finishAll lets each cut
	 * record register its siblings again (reset) once the edit is done.
	 */
	public static class ChangeSet
	{
		private final java.util.ArrayList<CellRecord> pending = new java.util.ArrayList<CellRecord>();
		private final java.util.ArrayList<CellRecord> done = new java.util.ArrayList<CellRecord>();

		public ChangeSet()
		{
		}

		public void track(CellRecord record)
		{
			if (!pending.contains(record) && !done.contains(record))
				pending.add(record);
		}

		/**
		 * Cuts the range out of the records tracked since the last call. Returns true when a
		 * record was cut, since the index then holds new pieces and has to be searched again.
		 */
		public boolean applyPending(int top, int left, int bottom, int right) throws CellException
		{
			if (pending.isEmpty())
				return false;
			while (!pending.isEmpty())
			{
				CellRecord record = pending.remove(0);
				record.setBounds(top, left, bottom, right);
				done.add(record);
			}
			return true;
		}

		/**
		 * Like applyPending for an edit with a source and a destination range: a record is cut by
		 * the range it overlaps, the source first.
		 */
		public boolean applyPendingPair(RangeBase source, RangeBase destination) throws CellException
		{
			if (pending.isEmpty())
				return false;
			while (!pending.isEmpty())
			{
				CellRecord record = pending.remove(0);
				RangeBase cut = record.overlaps(source.getTop2(), source.getLeft(), source.getBottom(), source.getRight())
						? source : destination;
				record.setBounds(cut.getTop2(), cut.getLeft(), cut.getBottom(), cut.getRight());
				done.add(record);
			}
			return true;
		}

		/**
		 * Number of records cut and not yet finished.
		 */
		public int pendingCount()
		{
			return done.size();
		}

		/**
		 * Ends the edit: every cut record registers its siblings again.
		 */
		protected void finishAll() throws CellException
		{
			for (int i = 0; i < done.size(); i++)
				done.get(i).reset();
			done.clear();
			pending.clear();
		}
	}

	/** the kind of the record in the region index */
	Flag getStyle();

	/** the text area the record carries (a hyperlink or text box over cells), or null */
	Text getFormat();

	CellRecord copyWith(CopyInfo copyInfo);

	/** a copy moved by the given rows and columns */
	CellRecord copyAt(CopyInfo copyInfo, int rows, int cols);

	/** a copy for the cells an insertion along the given axis fills beside the record */
	CellRecord withFormat(Selection2 axis, boolean after);

	int getTop2();

	int getLeft();

	int getBottom();

	int getRight();

	boolean overlaps(int top, int left, int bottom, int right);

	/** true when the record lies inside the range */
	boolean overlapsRange(int top, int left, int bottom, int right);

	/** moves the record by the given rows and columns */
	void setPosition(int rows, int cols);

	/** grows (or shrinks) the record by the given rows and columns */
	void setSize(int rows, int cols);

	void setWidth(int value);

	void setHeight(int value);

	void setLeft(int value);

	void setTop(int value);

	/** cuts the range out of the record, which replaces itself by the pieces left */
	void setBounds(int top, int left, int bottom, int right);

	/** registers the siblings of the pieces of a cut record again */
	void reset();

	boolean matchesFlags(boolean colInsert, boolean rowInsert, int row, int col);

	void applyFlagPair(boolean colInsert, boolean rowInsert, int row, int col);

	boolean isEmpty2();

	boolean setVisible(boolean axis);

	boolean setLocked(boolean axis);

	boolean setHidden(boolean axis);

	boolean setEnabled(boolean axis);

	boolean setSelected(boolean axis);

	boolean hasProperty(short property);

	boolean isDirty();

	boolean removeProperty(short property);

	boolean isValid();

	boolean matches(Selection2 axis);

	boolean isFrozen();

	void applyChange(Change change) throws CellException;

	void undoChange(Change change) throws CellException;

	void redoChange(Change change) throws CellException;

	void addChange(Change change) throws CellException;

	void removeChange(Change change) throws CellException;

	void mergeChange(Change change) throws CellException;

	void clearChange(Change change) throws CellException;

	void replaceChange(Change change) throws CellException;

	void dropChange(Change change) throws CellException;

	/** unlinks the whole chain that starts after this record */
	void flush();

	/** links the record to the next one of a chain */
	void copyFrom(CellRecord next);

	/** the next record of the chain */
	CellRecord snapshot();

	/** adds the record to the sheet's index */
	void setRange(Sheet2 sheet, boolean attach);

	/** takes the record out of the sheet's index */
	void clearRange(Sheet2 sheet, boolean keep);
}
