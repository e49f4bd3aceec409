package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.ActiveTarget;
import com.mirafen.biff.CellEditor;
import com.mirafen.biff.EditorCellState;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.CollationException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.StringSink;
import com.mirafen.core.Copyable;
import com.mirafen.model.CellRef;

/**
 * An area of a pivot sheet that lays its fields out one cell pair a field (the page field area):
 * the subclass places the fields (layoutItems), paints them (paintItems) and finds the field at a
 * cell (findItemAt); the base keeps the fields in order, their cells and the area's bounds.
 */
public abstract class PivotLayout extends ArrayBase {
	/**
	 * The area of the sheet the fields are painted into, with the style of its band.
	 */
	public static class LayoutRegion extends SelectionBase.Area {
		private final int style;

		LayoutRegion(Range range, boolean tall, int style, int rowSpan, int columnSpan) {
			super(range, tall, Integer.MAX_VALUE, rowSpan, columnSpan);
			this.style = style;
		}

		/**
		 * The style id of the band.
		 */
		public int getStyle() {
			return style;
		}
	}

	private final StringSink scratch = new StringSink();
	private final Range frame = new Range();
	private int laidOutCount;

	protected PivotLayout(Worksheet sheet, int resourceId) {
		super(sheet, resourceId);
		frame.setBounds2(-1, -1, -2, -2);
	}

	// ---------------------------------------------------------------------------------------------
	// Copy
	// ---------------------------------------------------------------------------------------------

	/**
	 * The empty area of the copy of the pivot sheet.
	 */
	protected abstract SelectionBase newCopy(CopyInfo info);

	@Override
	protected Copyable newInstance(CopyInfo context) {
		return (Copyable) newCopy(context);
	}

	public void copy(PivotLayout source, CopyInfo info) {
		copyFrom(source, info);
	}

	// ---------------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------------

	@Override
	protected short getKindFlag() {
		return 3;
	}

	public Worksheet getOwnerSheet() {
		return worksheet();
	}

	/**
	 * The sheet the area paints into.
	 */
	protected Sheet2 getOutputSheet() {
		return sheet();
	}

	public int getItemCount() {
		return size();
	}

	public ChainBase getItem(int index) {
		return (ChainBase) getCell(index);
	}

	public int getCount() {
		return size();
	}

	public ChainBase getAt(int index) {
		return getItem(index);
	}

	public FormulaChain getChain(int index) {
		return (FormulaChain) getCell(index);
	}

	/**
	 * The anchor cells of the fields: where each field's value cell is.
	 */
	public java.util.List<CellRef> getItemList() {
		java.util.ArrayList<CellRef> list = new java.util.ArrayList<CellRef>();
		for (int i = 0; i < getRanges().size(); i++) {
			Range r = getRanges().rangeAt(i);
			list.add(new CellRef(r.getTop(), r.getLeft()));
		}
		return list;
	}

	/**
	 * The number of fields the last layout placed.
	 */
	protected void setItemCount(int count) {
		laidOutCount = count;
	}

	public int indexOfChain(FormulaChain chain) {
		return indexOfCell(chain);
	}

	/**
	 * Adds the field at the end.
	 */
	protected void attachItem(ChainBase item) throws CollationException, EditException, CellException {
		setCell(item);
	}

	/**
	 * Moves the field from the other area (null for none) to the position.
	 */
	protected void insertItem(PivotLayout parent, ChainBase item, int index, boolean insert)
			throws CollationException, EditException, CellException {
		setCellWith(parent, item, index, false);
	}

	/**
	 * Takes the field from the other area (null for none) to the position: the area places it
	 * through insertItem, which gives a page field its items.
	 */
	@Override
	public void moveNode(CellHandler from, BaseField field, int position) {
		if (!(field instanceof ChainBase)) {
			return;
		}
		CellHandler handler = field.getHandler();
		PivotLayout layout = ((ChainBase) field).getLayout();
		int index = from != null && field instanceof FormulaChain ? from.indexOf((FormulaChain) field) : -1;
		try {
			if (from != null && from != this && !(from instanceof PivotLayout) && field instanceof FormulaChain) {
				from.detachNode((FormulaChain) field);
			}
			field.setHandler(this);
			insertItem(from instanceof PivotLayout ? (PivotLayout) from : null, (ChainBase) field, position, true);
		}
		catch (CellException e) {
			// A field the area refuses goes back where it was.
			if (from != this && field instanceof FormulaChain) {
				detachNode((FormulaChain) field);
			}
			((ChainBase) field).setLayout(layout);
			field.setHandler(handler);
			if (index >= 0 && from != this && from instanceof ArrayBase) {
				((ArrayBase) from).moveNode(null, field, index);
			}
		}
	}

	protected void detachItem(ChainBase item, boolean delete) throws CollationException, CellException {
		removeCell(item, delete);
	}

	/**
	 * Moves the field to the position.
	 */
	protected void moveItem(PivotLayout parent, FormulaChain chain, int index) throws CellException {
		insertItem(parent != null ? parent : (chain.getOwner() instanceof PivotLayout ? (PivotLayout) chain.getOwner() : null),
				chain, index, true);
	}

	/**
	 * True when the field may show the item.
	 */
	protected boolean isAttachable(FormulaChain chain, PivotItem item) {
		return !item.isHidden();
	}

	@Override
	public boolean acceptsItem(FormulaChain field, PivotItem item) {
		return item != null && isAttachable(field, item) || item != null && item == field.getPendingCell();
	}

	/**
	 * Drops the field from the area.
	 */
	public void removeNode(FormulaChain field, boolean release) {
		try {
			detachItem(field, release);
		}
		catch (CellException e) {
			// A field that cannot be taken off stays.
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Layout
	// ---------------------------------------------------------------------------------------------

	public void invalidate() {
		worksheet().markAllDirty();
	}

	/**
	 * Places the fields: the base drops the old cells.
	 */
	protected void layoutItems() throws CollationException, CellException {
		prepare();
		setItemCount(size());
	}

	/**
	 * Sets the bounds of the fields' cells.
	 */
	protected void setRange(int top, int left, int bottom, int right) {
		writeCell(top, left, bottom, right);
	}

	/**
	 * Sets the bounds of the whole area.
	 */
	protected void setBounds(int top, int left, int bottom, int right) {
		frame.setBounds2(top, left, bottom, right);
	}

	public Range getBounds() {
		return frame;
	}

	/**
	 * Takes the cell of a field's pair.
	 */
	protected void reserveCell(int row, int column) {
		addCellAt(row, column);
	}

	/**
	 * The area the fields are painted into.
	 */
	protected LayoutRegion createRegion(Range area, boolean clip, int style, int rowSpan, int columnSpan,
			boolean tall) {
		Range r = new Range();
		r.assignFrom(area);
		return new LayoutRegion(r, tall, style, rowSpan, columnSpan);
	}

	protected abstract LayoutRegion getRegion(int axis);

	protected abstract int getAxisCount();

	@Override
	protected Area getRangeOrDefault(int index) {
		return index >= 0 && index < getAxisCount() ? getRegion(index) : null;
	}

	@Override
	protected void rebuild() throws ModelException, CellException {
		super.rebuild();
		layoutItems();
	}

	/**
	 * Paints the fields' cells.
	 */
	protected abstract void paintItems();

	@Override
	protected void writeToSheet() {
		paintItems();
	}

	/**
	 * The field whose cells hold the cell, or null.
	 */
	protected abstract ChainBase findItemAt(int row, int column);

	@Override
	protected Cell getCellAt(int row, int column) {
		return findItemAt(row, column);
	}

	/**
	 * True when the cell is one of the area's.
	 */
	protected boolean containsCell(int row, int column) {
		return !getRegion().isInvalid() && getRegion().containsCell(row, column);
	}

	@Override
	public boolean contains(int row, int column) {
		return containsCell(row, column);
	}

	/**
	 * True when the rectangle overlaps a cell of the area that must stay whole.
	 */
	protected abstract boolean overlapsRect(int top, int bottom, int left, int right);

	@Override
	protected boolean checkMove(int row1, int column1, int row2, int column2) throws PivotException {
		return !overlapsRect(row1, row2, column1, column2) && super.checkMove(row1, column1, row2, column2);
	}

	/**
	 * Takes a click on a cell of the area; false when the area does not take it.
	 */
	protected abstract boolean handleClick(int row, int column, EditorCellState state);

	@Override
	public boolean edit(int row, int column, EditorCellState state) throws CellException {
		return contains(row, column) && handleClick(row, column, state);
	}

	/**
	 * Adds the conditions of the fields whose cells are in the area.
	 */
	protected abstract void collectDrawables(ConditionList list, RangeBase area);

	@Override
	protected void collectConditions(ConditionList list, RangeBase area) {
		collectDrawables(list, area);
	}

	/**
	 * A text to write a label into.
	 */
	protected StringSink getScratchText() {
		scratch.clear();
		return scratch;
	}

	protected StyleSource getStyles() {
		return worksheet().getStyles();
	}

	// ---------------------------------------------------------------------------------------------
	// The area as the pivot sheet drives it
	// ---------------------------------------------------------------------------------------------

	/**
	 * Makes the fields' items current before the records are read again.
	 */
	protected abstract void resetCells();

	/**
	 * Registers the cell pairs of the fields with the canvas.
	 */
	protected abstract void createEntries() throws CollationException, CellException;

	protected abstract void releaseEntries() throws CollationException, CellException;

	protected abstract void clearCellStyles() throws CollationException, CellException;

	/**
	 * True when the items the lookup names for the fields of the area are the ones they show.
	 */
	protected abstract boolean validateSelection(ChainNode.Builder items, PivotItem.Array cells);

	public void prepareRecalc() {
		resetCells();
	}

	public boolean acceptsNodes(ChainNode.Builder nodes, PivotItem.Array items) {
		return validateSelection(nodes, items);
	}

	/**
	 * Places the fields for the new bounds of the sheet.
	 */
	public void clearRules() {
		try {
			rebuild();
		}
		catch (CellException e) {
			writeCell(-1, -1, -2, -2);
		}
	}

	/**
	 * Registers the fields' cells after a layout.
	 */
	public void applyFrameRules() {
		try {
			createEntries();
		}
		catch (CellException e) {
			// The cells stay unregistered until the next layout.
		}
	}

	public void render() {
		writeToSheet();
	}

	/**
	 * Clears the cells the fields were painted into.
	 */
	public void clearCells() {
		try {
			clearCellStyles();
		}
		catch (CellException e) {
			// Cells that cannot be cleared keep their content.
		}
	}

	public void releaseAll() {
		try {
			releaseEntries();
		}
		catch (CellException e) {
			// The entries stay registered.
		}
	}

	/**
	 * The field whose header cell the hit is on, or null.
	 */
	public ActiveTarget findFrameRule(CellEditor.Hit hit) {
		return findRule(hit);
	}
}
