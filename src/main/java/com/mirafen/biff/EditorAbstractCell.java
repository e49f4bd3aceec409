package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.chart.ChartSource;
import com.mirafen.chart.Worksheet;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.IndexedArray;

/**
 * Base for chart data cells that belong to a SheetContext. A new cell starts dirty.
 */
abstract public class EditorAbstractCell extends IndexedArray implements ChartSource {

	public SheetContext owner;
	boolean dirtyFlag;

	EditorAbstractCell(SheetContext oRef) {
		owner = oRef;
		dirtyFlag = true;
	}

	protected EditorAbstractCell(EditorAbstractCell c, CopyInfo copyInfo) {
		super(c,copyInfo);
	}

	/**
	 * After copying, the owner is mapped into the copy's context and the cell is marked dirty.
	 */
	@Override
 	public void copyFrom(CopyableValue clone, CopyInfo orign) {
        EditorAbstractCell o = (EditorAbstractCell)clone;
		super.copyFrom(clone,orign);
		owner = CellReferenceUtil.copyNode(o.owner,orign);
		dirtyFlag = true;
	}

	abstract public String getCellText(short ref, int a)  throws ReferenceException;
	abstract public String getName();
    abstract public short getType();
  	abstract public void setCellText(short ref, int a, String s) throws ReferenceException;
   	abstract public void commit() throws CellException;
	abstract public void setFormula(String f) throws ReferenceException;

	/**
	 * @param rtn the value to fill (readValue) array to
	 **/
	abstract public void fillInto(com.mirafen.collation.NestedArray rtn);

	/**
	 * ref 0 fills values (or clears them when the owner is empty), ref 1 always clears them, and
	 * ref 2 builds one nested array sized to getCount(). Other refs return values unchanged.
	 */
	public com.mirafen.collation.NestedArray readValues(short ref, int index, com.mirafen.collation.NestedArray values) {
		if ( ref==0 ) {
			if ( isEmpty() )
				values.clear();
			else
				fillInto(values);
		} else if ( ref==1 ) {
			values.clear();
		} else if ( ref==2 ) {
			int rows = getCount();
			setArrayOfArrays( values, com.mirafen.collation.Cell.class, 1 );
			((com.mirafen.collation.NestedArray)values.get(0)).resize(rows, true);
		}
		return values;
	}

	public boolean isIndexValid(int a) {
		return true;
	}

	final Workbook getSheetRange() {
		return getCellOwner().workbook;
	}

	SheetEvents getSheetView() {
		return getSheetRange().getRecalcEngine();
	}

	final com.mirafen.chart.Config getBookModel() {
		return owner.engine;
	}

	ChartSource getCellSelf() {
		return this;
	}

	void onSelection(SelectionList r) {
	}

	void onRefresh() {
	}

	com.mirafen.collation.Cell getValueArray(int a) {
		return getBookModel().getValues(a);
	}

	CellRef getRowRange(int a)  {
		return null;
	}

	CellSource getColumnRange(int a) {
		return null;
	}

	int getOffset() {
		return 0;
	}

	CollationSource getOwnerNode() {
		return owner.getCollationSource();
	}

	void refreshSelf() {
		getSheetRange().invalidateDisplay();
	}

	/**
	 * Also notifies the book model, so a change is seen beyond this cell.
	 */
	void markDirty() {
		dirtyFlag = true;
		getBookModel().markChanged();
	}

	Worksheet getModelSheet() {
		return getBookModel().worksheet;
	}

	void onReset() {
	}

	void invalidate() {
        getSheetRange().invalidateDisplay();
	}

	final Sheet2 getCellOwner() {
		return owner.sheet;
	}

	/**
	 * Emptiness and merging come from the owner context, not from this cell.
	 */
	public boolean isEmpty() {
		return owner.isEmpty();
	}

	/**
	 * The chart plots x values against y (scatter 8, bubble 9): each series has its own x values
	 * (slot 2 of its row) where the other charts share one category range.
	 */
	boolean plotsXValues() {
		short type = getBookModel().getChartType();
		return type == 8 || type == 9;
	}

	/** A bubble chart (9): its series have bubble sizes (slot 3 of their rows). */
	boolean plotsSizes() {
		return getBookModel().getChartType() == 9;
	}

	boolean isMerged() {
		return owner.arrayMode;
	}

	/**
	 * The style of cells of the sheet changed: the content is drawn again when it shows them.
	 */
	void applyStyle(RangeSet ranges) {
		markDirty();
	}

	/**
	 * Marks the content as changed after a style change of the source range on the given sheet;
	 * with notify set the chart document is told as well.
	 */
	void applyStyleToRange(Sheet2 sheet, RangeSet ranges, boolean notify) {
		if (sheet == getCellOwner()) {
			dirtyFlag = true;
			if (notify)
				getBookModel().markChanged();
		}
	}

	/** Drops rows that hold nothing; the base holds no rows. */
	void compactRows() {
	}

	/** Marks the content as changed without further notice than markDirty gives. */
	void markDirtyInternal() {
		markDirty();
	}

	/**
	 * The values of the sheet changed: the content is read again on next use.
	 */
	void refreshContent() {
		dirtyFlag = true;
	}
}
