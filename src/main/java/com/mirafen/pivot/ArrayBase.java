package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.CellEditor;
import com.mirafen.biff.EditorCellState;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.CopyInfo;
import com.mirafen.core.Copyable;
import com.mirafen.core.Element;
import com.mirafen.collation.TextBuffer;

import java.util.ArrayList;

/**
 * An axis of a pivot sheet: the fields placed on it, in order, and the areas of the sheet its
 * labels take. The fields of an axis are its cells: pivot fields, and the data field when the
 * values are shown along this axis.
 */
public abstract class ArrayBase implements CellHandler, PivotAxis, Element, Copyable {
	/**
	 * A field as an axis holds it.
	 */
	public interface Cell {
		/**
		 * True for the data field, whose items are the data values.
		 */
		boolean isLocked();

		/**
		 * True when the field can be placed on an axis.
		 */
		boolean isRange();

		/**
		 * The axis the field is on, or null.
		 */
		ArrayBase getOwner();

		void setOwner(ArrayBase owner);

		void setOwner(SpillRange owner);

		/**
		 * The item standing for all items of the field, used at the levels below a collapsed
		 * item.
		 */
		Slot getAllItem();

		/**
		 * True when the field lists its items even when no record holds them.
		 */
		boolean showsAllItems();

		/**
		 * The caption the field's header cell shows.
		 */
		String getCaption();

		/**
		 * Makes the field's items current before a layout.
		 */
		void update();

		/**
		 * Lets go of what the field keeps for its place on the axis.
		 */
		void release();

		/**
		 * Sets the sheet cells the field's header takes.
		 */
		void setSheetRange(Sheet2 sheet, int top, int left, int bottom, int right, boolean keep);

		/**
		 * A list of fields.
		 */
		public static class CellList {
			private final ArrayList<Cell> cells = new ArrayList<Cell>();

			public CellList() {
			}

			public int size() {
				return cells.size();
			}

			public Cell get(int index) {
				return index < cells.size() ? cells.get(index) : null;
			}

			/**
			 * Sets the field at the index, growing the list with empty places as needed.
			 */
			public void set(int index, Cell cell) {
				while (cells.size() <= index) {
					cells.add(null);
				}
				cells.set(index, cell);
			}

			public void reset() {
				cells.clear();
			}
		}
	}

	/**
	 * An area of the sheet the axis lays its labels into: its range and the direction its items
	 * run in.
	 */
	public static class Area {
		private final Range range;
		private final boolean tall;
		private final int limit;
		private final int rowSpan;
		private final int columnSpan;

		Area(Range range, boolean tall, int limit, int rowSpan, int columnSpan) {
			this.range = range;
			this.tall = tall;
			this.limit = limit;
			this.rowSpan = rowSpan;
			this.columnSpan = columnSpan;
		}

		public Range getRange() {
			return range;
		}

		/**
		 * True when items run across the columns of the area, one column an item.
		 */
		public boolean isTall() {
			return tall;
		}

		public int getLimit() {
			return limit;
		}

		public int getRowSpan() {
			return rowSpan;
		}

		public int getColumnSpan() {
			return columnSpan;
		}
	}

	private final Worksheet model;
	private final int resourceId;
	private final ArrayList<Cell> cells = new ArrayList<Cell>();
	private final Region ranges = new Region();
	private final ArrayList<Area> areas = new ArrayList<Area>();
	private final Range region = new Range();
	private final TextBuffer indexList = new TextBuffer();
	private int indexValue = -1;

	protected ArrayBase(Worksheet model, int resourceId) {
		this.model = model;
		this.resourceId = resourceId;
		region.setBounds2(-1, -1, -2, -2);
	}

	// ---------------------------------------------------------------------------------------------
	// Copy
	// ---------------------------------------------------------------------------------------------

	/**
	 * The empty axis of the copy of the pivot sheet.
	 */
	protected abstract Copyable newInstance(CopyInfo context);

	/**
	 * Copies the fields and areas of the source axis into this one.
	 */
	protected void writeTo(Element source, CopyInfo context) {
		ArrayBase other = (ArrayBase) source;
		cells.clear();
		for (Cell c : other.cells) {
			cells.add(context != null ? (Cell) context.resolve(c) : c);
		}
		region.assignFrom(other.region);
		indexValue = other.indexValue;
	}

	public void copy(ArrayBase source, CopyInfo context) {
		writeTo(source, context);
	}

	// ---------------------------------------------------------------------------------------------
	// The sheet
	// ---------------------------------------------------------------------------------------------

	public Worksheet getModel() {
		return model;
	}

	public Worksheet getWorksheet() {
		return model;
	}

	public Worksheet getSheetOwner() {
		return model;
	}

	public Sheet2 getSheet() {
		return model.getCanvas();
	}

	/**
	 * The message id of the axis' name.
	 */
	public int getResourceId() {
		return resourceId;
	}

	/**
	 * 1 for the row axis, 2 for the column axis.
	 */
	protected abstract short getKindFlag();

	@Override
	public short getKind() {
		return getKindFlag();
	}

	@Override
	public int getAxisType() {
		return getKindFlag();
	}

	// ---------------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------------

	public int size() {
		return cells.size();
	}

	public Cell getCell(int index) {
		return cells.get(index);
	}

	public int indexOfCell(Cell cell) {
		return cells.indexOf(cell);
	}

	public int indexOfCell(FormulaChain field) {
		return cells.indexOf(field);
	}

	@Override
	public int indexOf(FormulaChain field) {
		return cells.indexOf(field);
	}

	/**
	 * The position of the field on the axis, or -1.
	 */
	public int getPosition(FilterableField field) {
		return field instanceof Cell ? cells.indexOf(field) : -1;
	}

	/**
	 * Appends the field.
	 */
	protected void setCell(Cell cell) throws ModelException, PivotException, CellException {
		if (!cells.contains(cell)) {
			cells.add(cell);
		}
		renumber();
	}

	/**
	 * Moves the field from the source axis to the position on this axis; a negative position
	 * appends it.
	 */
	protected void setCellWith(ArrayBase source, Cell cell, int position, boolean release)
			throws ModelException, PivotException, CellException {
		if (source != null && source != this) {
			source.cells.remove(cell);
			source.renumber();
		}
		cells.remove(cell);
		if (position < 0 || position > cells.size()) {
			position = cells.size();
		}
		cells.add(position, cell);
		renumber();
	}

	protected void removeCell(Cell cell, boolean release) throws ModelException, CellException {
		cells.remove(cell);
		renumber();
	}

	/**
	 * Puts the field at the position, taking it off the axis it is on.
	 */
	protected void placeCell(ArrayBase source, Cell cell, int position)
			throws ModelException, PivotException, CellException {
		setCellWith(source != null ? source : cell.getOwner(), cell, position, false);
	}

	/**
	 * Replaces a field that can no longer stand on the axis by taking it off.
	 */
	protected void rebuildFromCell(FormulaChain field) throws ModelException, CellException {
		removeCell(field, true);
	}

	/**
	 * Drops the fields whose pivot sheet no longer lists them.
	 */
	protected void collectCells() {
		for (int i = cells.size(); --i >= 0;) {
			Cell c = cells.get(i);
			if (c instanceof BaseField && ((BaseField) c).isDeleted()) {
				cells.remove(i);
			}
		}
		renumber();
	}

	private void renumber() {
		for (int i = 0; i < cells.size(); i++) {
			Cell c = cells.get(i);
			if (c instanceof BaseField) {
				((BaseField) c).setPosition(i);
			}
		}
	}

	/**
	 * Adds the field without laying the axis out again.
	 */
	public void addField(BaseField field) {
		if (field instanceof Cell && !cells.contains(field)) {
			cells.add((Cell) field);
			field.setHandler(this);
			renumber();
		}
	}

	/**
	 * The field at the position as a field of the pivot sheet.
	 */
	public BaseField fieldAt(int index) {
		return (BaseField) cells.get(index);
	}

	@Override
	public void detachNode(FormulaChain field) {
		try {
			removeCell(field, false);
		}
		catch (CellException e) {
			cells.remove(field);
			renumber();
		}
	}

	@Override
	public void moveNode(CellHandler from, FormulaChain field, int position) {
		try {
			if (from instanceof ArrayBase) {
				setCellWith((ArrayBase) from, field, position, false);
			} else {
				if (from != null) {
					from.detachNode(field);
				}
				setCellWith(null, field, position, false);
			}
			field.setHandler(this);
		}
		catch (CellException e) {
			// A field the axis refuses stays where it was.
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Areas
	// ---------------------------------------------------------------------------------------------

	/**
	 * The ranges of the sheet the axis takes: one a field header, then the label areas.
	 */
	public Region getRanges() {
		return ranges;
	}

	/**
	 * The bounds of the axis' label area.
	 */
	public Range getRegion() {
		return region;
	}

	public Range getArea() {
		return region;
	}

	/**
	 * Sets the bounds of the axis' label area.
	 */
	protected void writeCell(int top, int left, int bottom, int right) {
		region.setBounds2(top, left, bottom, right);
	}

	/**
	 * Takes the range into the axis' ranges.
	 */
	protected void insertRange(int top, int left, int bottom, int right) {
		if (top <= bottom && left <= right) {
			ranges.addRangeDefault(top, left, bottom, right);
		}
	}

	/**
	 * Adds the single-cell range of a field header.
	 */
	protected void addCellAt(int row, int column) {
		ranges.addRangeDefault(row, column, row, column);
	}

	/**
	 * Adds a label area of the axis.
	 */
	protected Area addRangeAt(int top, int left, int bottom, int right, boolean clip, int limit,
			int rowSpan, int columnSpan, boolean tall) {
		Range r = new Range();
		r.setBounds2(top, left, bottom, right);
		if (clip && !region.isInvalid()) {
			r.clipTo(r, region);
		}
		Area a = new Area(r, tall, limit, rowSpan, columnSpan);
		areas.add(a);
		return a;
	}

	/**
	 * The label area for the index, or null.
	 */
	protected Area getRangeOrDefault(int index) {
		return index >= 0 && index < areas.size() ? areas.get(index) : null;
	}

	/**
	 * The number the fields' header cells start at.
	 */
	protected int getCellBase() {
		return 1;
	}

	/**
	 * The text of the field numbers of the axis' labels.
	 */
	protected TextBuffer getIndexList() {
		return indexList;
	}

	/**
	 * The position of the data field on the axis, or -1.
	 */
	protected int getIndexValue() {
		return indexValue;
	}

	void setIndexValue(int index) {
		indexValue = index;
	}

	/**
	 * Lays the axis out again: the ranges and areas are recomputed by the subclass.
	 */
	protected void rebuild() throws ModelException, CellException {
		ranges.clear();
		areas.clear();
		indexValue = -1;
		for (int i = 0; i < cells.size(); i++) {
			if (cells.get(i).isLocked()) {
				indexValue = i;
			}
		}
	}

	/**
	 * Writes the axis' labels into the sheet.
	 */
	protected abstract void writeToSheet();

	/**
	 * The field whose label is at the cell, or null.
	 */
	protected abstract Cell getCellAt(int row, int column);

	/**
	 * True when the rectangle may be moved within the axis.
	 */
	protected boolean checkMove(int row1, int column1, int row2, int column2) throws PivotException {
		return region.containsBounds(row1, column1, row2, column2);
	}

	/**
	 * Takes an entry typed into a label cell; false when the axis does not take it.
	 */
	protected boolean setFormula(int row, int column, BiffWriter input)
			throws ModelException, PivotException, ChainException, CellException {
		return false;
	}

	/**
	 * Adds the conditions the axis' labels in the area are formatted by.
	 */
	protected void collectConditions(Sink sink, RangeBase area) {
	}

	// ---------------------------------------------------------------------------------------------
	// Handler
	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean contains(int row, int column) {
		return ranges.containsCell(row, column) || (!region.isInvalid() && region.containsCell(row, column));
	}

	@Override
	public boolean occupies(int row, int column) {
		return contains(row, column);
	}

	@Override
	public boolean acceptsItem(FormulaChain field, PivotItem item) {
		return item != null && !item.isHidden();
	}

	@Override
	public boolean edit(int row, int column, EditorCellState state) throws CellException {
		return false;
	}

	/**
	 * The field whose header is at the hit, or null.
	 */
	public ActiveTarget findRule(CellEditor.Hit hit) {
		return null;
	}
}
