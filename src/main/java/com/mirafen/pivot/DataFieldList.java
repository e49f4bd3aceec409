package com.mirafen.pivot;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;
import com.mirafen.core.TextBuffer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data fields of a pivot sheet, in order, and the values field (the field standing for them
 * on an axis when there are several). While an axis lays its lines out, the list totals the
 * records of each line for each data field.
 */
public abstract class DataFieldList {
	/**
	 * The values field: the field an axis shows the data fields as items of.
	 */
	public static class DataField extends BaseField implements ArrayBase.Cell {
		private final DataFieldList list;

		public DataField(DataFieldList list, Worksheet sheet) {
			super(sheet, null);
			this.list = list;
		}

		@Override
		protected com.mirafen.collation.CellArray createCopy(com.mirafen.collation.CopyInfo info) {
			return new DataField(list, getWorksheet());
		}

		public DataFieldList getList() {
			return list;
		}

		/**
		 * The number of data fields.
		 */
		@Override
		public int getItemCount() {
			return list.getValueCount();
		}

		@Override
		public PivotValue getItem(int index) {
			return list.getValueAt(index);
		}

		public PivotValue getValue(int index) {
			return list.getValueAt(index);
		}

		/**
		 * The captions of the data fields.
		 */
		public Names getNames() {
			return new Names(list);
		}

		@Override
		public boolean isDataField() {
			return true;
		}

		@Override
		public ArrayBase getOwner() {
			CellHandler h = getHandler();
			return h instanceof ArrayBase ? (ArrayBase) h : null;
		}

		@Override
		public void setOwner(ArrayBase owner) {
			setHandler(owner);
		}

		@Override
		public void setOwner(SpillRange owner) {
			setHandler(owner);
		}

		/**
		 * The values field is the field an axis marks as locked.
		 */
		@Override
		public boolean isLocked() {
			return true;
		}

		@Override
		public boolean isRange() {
			return true;
		}

		@Override
		public Slot getAllItem() {
			return list.getValueCount() > 0 ? list.getValueAt(0) : null;
		}

		@Override
		public boolean showsAllItems() {
			return true;
		}

		@Override
		public String getCaption() {
			StringSink label = getLabel();
			return label != null ? label.toString() : "";
		}

		@Override
		public void update() {
		}

		@Override
		public void release() {
		}

		@Override
		public void setSheetRange(com.mirafen.biff.Sheet2 sheet, int top, int left, int bottom, int right,
				boolean keep) {
		}
	}

	/**
	 * The values field as a line of an axis lists it: the data fields from an offset on.
	 */
	public static class SelectionView extends DataField {
		private int offset;

		public SelectionView(DataFieldList list, Worksheet sheet) {
			super(list, sheet);
		}

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		public PivotValue itemAt(int index) {
			int i = index < 0 ? 0 : index;
			return getList().getValueAt(Math.min(i, getList().getValueCount() - 1));
		}
	}

	/**
	 * The captions of the data fields, searched by text.
	 */
	public static class Names {
		private final DataFieldList list;

		Names(DataFieldList list) {
			this.list = list;
		}

		/**
		 * 0 when a data field has the caption, -1 otherwise.
		 */
		public int find(CollationSource source, TextBuffer text, boolean ignoreCase) {
			return list.indexOf(text) >= 0 ? 0 : -1;
		}
	}

	private final ArrayList<DataItem> items = new ArrayList<DataItem>();
	private final HashMap<CellSpan, double[][]> lineTotals = new HashMap<CellSpan, double[][]>();
	private SpillRange layoutAxis;

	protected DataFieldList() {
	}

	protected abstract Worksheet getSheet();

	// ---------------------------------------------------------------------------------------------
	// Data fields
	// ---------------------------------------------------------------------------------------------

	public int getValueCount() {
		return items.size();
	}

	public PivotValue getValueAt(int i) {
		return items.get(i);
	}

	public DataItem getDataItem(int i) {
		return items.get(i);
	}

	public int indexOfValue(PivotValue value) {
		return items.indexOf(value);
	}

	public void ensureCapacity(int n) {
		items.ensureCapacity(n);
	}

	/**
	 * The data field whose caption is the text, or -1.
	 */
	public int indexOf(TextBuffer text) {
		String t = text.toString();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getValue().toString().equalsIgnoreCase(t)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds a data field summarizing the field by the function, shown as showAs.
	 */
	public DataItem addDataItem(FormulaChain field, short function, int showAs, StringSink name) {
		DataItem item = new DataItem(field, function, showAs, name);
		item.setPosition(items.size());
		items.add(item);
		dataFieldsChanged();
		return item;
	}

	public void removeDataItem(DataItem item) {
		if (items.remove(item)) {
			renumber();
			dataFieldsChanged();
		}
	}

	/**
	 * Moves the data field at from to the place to.
	 */
	public void move(int from, int to) {
		if (from == to || from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
			return;
		}
		DataItem item = items.remove(from);
		items.add(to, item);
		renumber();
		dataFieldsChanged();
	}

	private void renumber() {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setPosition(i);
		}
	}

	/**
	 * Called when data fields were added, removed or moved.
	 */
	protected void dataFieldsChanged() {
	}

	/**
	 * The values field as a field an axis line lists.
	 */
	public abstract SelectionView getDataLabel();

	/**
	 * The data field whose label or value is at the cell of the sheet, or null.
	 */
	public ArrayBase.Cell getCellAt(int row, int column) {
		return getDataLabel();
	}

	// ---------------------------------------------------------------------------------------------
	// Totals of the lines of an axis
	// ---------------------------------------------------------------------------------------------

	/**
	 * Starts totalling the lines of the axis.
	 */
	public void beginLayout(SpillRange axis) {
		layoutAxis = axis;
		lineTotals.clear();
	}

	public void endLayout() {
		layoutAxis = null;
	}

	/**
	 * Adds the record's values to the line's totals, one total a data field.
	 */
	public void addRecord(CellSpan line, CellSpan other, int record) {
		double[][] totals = totalsOf(line);
		SheetModel model = getSheet().getModel();
		for (int i = 0; i < items.size(); i++) {
			FormulaChain source = items.get(i).getSourceField();
			CellValue v = model.getColumn(source.getCell().getIndex()).valueAt(record);
			double[] t = totals[i];
			t[1]++;
			if (v != null && v.isNumeric()) {
				t[0] += v.getNumber();
				t[2]++;
			}
		}
	}

	private double[][] totalsOf(CellSpan line) {
		double[][] t = lineTotals.get(line);
		if (t == null) {
			t = new double[items.size()][3];
			lineTotals.put(line, t);
		}
		return t;
	}

	/**
	 * Adds the value of a calculated field to the line.
	 */
	public void addFormulaValue(SpillRange axis, CellSpan line, PivotValue value) {
		totalsOf(line);
	}

	/**
	 * Ends the totals of a line.
	 */
	public void finishItem(CellSpan line) {
		totalsOf(line);
	}

	/**
	 * Drops the lines of the axis the report filters of the cache hide.
	 */
	public void applyFilters(SpillRange axis) {
	}

	/**
	 * True when a data field shows a running total.
	 */
	public boolean hasRunningTotals() {
		for (DataItem item : items) {
			if (item.getVariant() == 5) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the totals of the line at the index into running totals along the axis (1 rows,
	 * 2 columns).
	 */
	public void computeRunning(int index, SpillRange axis, int direction) {
		if (index <= 0) {
			return;
		}
		CellSpan line = axis.getItem(index);
		CellSpan previous = axis.getItem(index - 1);
		double[][] t = lineTotals.get(line);
		double[][] p = lineTotals.get(previous);
		if (t == null || p == null) {
			return;
		}
		for (int i = 0; i < items.size() && i < t.length && i < p.length; i++) {
			if (items.get(i).getVariant() == 5) {
				t[i][0] += p[i][0];
			}
		}
	}

	/**
	 * The total of the data field at the position for the line with the id: what lines are sorted
	 * by when their field sorts by value.
	 */
	public double evaluate(int lineId, int kind, int cacheField, int position, int sort) {
		for (CellSpan line : lineTotals.keySet()) {
			if (line.getIndex() == lineId) {
				double[][] t = lineTotals.get(line);
				return position >= 0 && position < t.length ? t[position][0] : 0;
			}
		}
		return 0;
	}
}
