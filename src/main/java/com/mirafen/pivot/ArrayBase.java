package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.ActiveTarget;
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
public abstract class ArrayBase extends SelectionBase implements CellHandler, PivotAxis, Element, Copyable {
	/**
	 * A field as an axis holds it.
	 */
	public interface Cell extends FilterTarget {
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
		 * Forgets what the field kept of its header cell.
		 */
		void clearState();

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

			/**
			 * Makes the list as long as the size, with empty places.
			 */
			public void setSize(int size, boolean exact) {
				while (cells.size() > size) {
					cells.remove(cells.size() - 1);
				}
				while (cells.size() < size) {
					cells.add(null);
				}
			}
		}
	}

	private final ArrayList<Cell> cells = new ArrayList<Cell>();
	private final TextBuffer indexList = new TextBuffer();
	private int indexValue = -1;

	protected ArrayBase(Worksheet model, int resourceId) {
		super(model, resourceId);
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
		getRegion().assignFrom(other.getRegion());
		indexValue = other.indexValue;
	}

	public void copy(ArrayBase source, CopyInfo context) {
		writeTo(source, context);
	}

	@Override
	protected SelectionBase cloneFor(CopyInfo info) {
		return (SelectionBase) newInstance(info);
	}

	@Override
	protected void copyFrom(com.mirafen.collation.CopyableValue from, CopyInfo info) {
		writeTo((Element) from, info);
	}

	// ---------------------------------------------------------------------------------------------
	// The sheet
	// ---------------------------------------------------------------------------------------------

	public Worksheet getModel() {
		return worksheet();
	}

	public Worksheet getWorksheet() {
		return worksheet();
	}

	public Sheet2 getSheet() {
		return sheet();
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

	@Override
	protected short getKindCode() {
		return getKindFlag();
	}

	// ---------------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------------

	public int size() {
		return cells.size();
	}

	public void ensureCapacity(int count) {
		cells.ensureCapacity(count);
	}

	@Override
	int getCount() {
		return cells.size();
	}

	/**
	 * The number of fields on the axis.
	 */
	public int childCount() {
		return cells.size();
	}

	/**
	 * The field at the position.
	 */
	public BaseField childAt(int index) {
		return rawAt(index);
	}

	/**
	 * The position of the values field on the axis, or -1.
	 */
	public int lastChildIndex() {
		return indexValue;
	}

	@Override
	protected BaseField rawAt(int index) {
		return index >= 0 && index < cells.size() ? (BaseField) cells.get(index) : null;
	}

	@Override
	protected void attachEntry(BaseField entry) throws com.mirafen.collation.CollationException,
			RangeException, CellException {
		if (entry instanceof Cell) {
			setCell((Cell) entry);
		}
	}

	@Override
	protected void attachTo(SelectionBase other, BaseField p, int index, boolean flagged)
			throws com.mirafen.collation.CollationException, RangeException, CellException {
		if (other instanceof ArrayBase && p instanceof Cell) {
			setCellWith((ArrayBase) other, (Cell) p, index, false);
		} else {
			if (other != null && other != this) {
				other.detachEntry(p, false);
			}
			if (p instanceof Cell) {
				setCellWith(null, (Cell) p, index, false);
			}
		}
		if (flagged) {
			p.applyChanges();
		}
	}

	@Override
	protected void detachEntry(BaseField entry, boolean flagged)
			throws com.mirafen.collation.CollationException, CellException {
		if (entry instanceof Cell) {
			removeCell((Cell) entry, false);
		}
		if (flagged) {
			entry.applyChanges();
		}
	}

	@Override
	protected void clear() {
		cells.clear();
	}

	public Cell getCell(int index) {
		return cells.get(index);
	}

	@Override
	protected int indexOfCell(BaseField cell) {
		return cells.indexOf(cell);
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
	public void moveNode(CellHandler from, BaseField field, int position) {
		if (!(field instanceof Cell)) {
			return;
		}
		try {
			if (from instanceof ArrayBase) {
				setCellWith((ArrayBase) from, (Cell) field, position, false);
			} else {
				if (from != null && field instanceof FormulaChain) {
					from.detachNode((FormulaChain) field);
				}
				setCellWith(null, (Cell) field, position, false);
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

	/**
	 * Lays the axis out again: the ranges and areas are recomputed by the subclass.
	 */
	protected void rebuild() throws ModelException, CellException {
		prepare();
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
		return getRegion().containsBounds(row1, column1, row2, column2);
	}

	/**
	 * Takes an entry typed into a label cell; false when the axis does not take it.
	 */
	protected boolean setFormula(int row, int column, EditorCellState input)
			throws ModelException, PivotException, ChainException, CellException {
		return false;
	}

	/**
	 * Adds the conditions the axis' labels in the area are formatted by.
	 */
	protected void collectConditions(ConditionList sink, RangeBase area) {
	}

	// ---------------------------------------------------------------------------------------------
	// Handler
	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean contains(int row, int column) {
		return getRanges().containsCell(row, column)
				|| (!getRegion().isInvalid() && getRegion().containsCell(row, column))
				|| (!getBlock().isInvalid() && getBlock().containsCell(row, column));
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
		int row = hit.y;
		int column = hit.x;
		if (!getRanges().containsCell(row, column)) {
			return null;
		}
		Cell field = getCellAt(row, column);
		return field != null ? new ActiveTarget(field, row, column) : null;
	}
}
