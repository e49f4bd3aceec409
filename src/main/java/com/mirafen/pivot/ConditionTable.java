package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.EditorCellState;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.StringSink;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data area of a pivot sheet: its data fields and, for each pair of lines of the two axes (a
 * row line and a column line), the summary of the records that fall in both, one a data field.
 */
public class ConditionTable extends DataFieldList implements CellHandler {
	/**
	 * The values field of the sheet: the field that stands for the data fields on an axis.
	 */
	public class Entry extends DataFieldList.SelectionView {
		private StringSink name;

		public Entry(Worksheet sheet) {
			super(ConditionTable.this, sheet);
		}

		public StringSink getName() {
			return name;
		}

		public void setName(StringSink name) {
			this.name = name;
		}

		@Override
		public String getCaption() {
			return name != null ? name.toString() : super.getCaption();
		}

		/**
		 * Takes the data fields' formats again.
		 */
		public void reloadFormula() {
			for (int i = 0; i < getValueCount(); i++) {
				getDataItem(i).onRefresh();
			}
		}
	}

	/**
	 * The summary of the records of one cell of the data area for one data field.
	 */
	static final class Summary {
		int count;
		int numbers;
		double sum;
		double product = 1;
		double squares;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		short error;

		void add(CellValue v) {
			count++;
			if (v == null || v.isEmpty()) {
				count--;
				return;
			}
			if (v.isError()) {
				if (error == 0) {
					error = v.getErrorCode();
				}
				return;
			}
			if (v.isNumeric()) {
				double x = v.getNumber();
				numbers++;
				sum += x;
				product *= x;
				squares += x * x;
				if (x < min) {
					min = x;
				}
				if (x > max) {
					max = x;
				}
			}
		}

		/**
		 * The value of the summary function (0 sum to 10 varp); an error for no value.
		 */
		CellValue result(int function) {
			CellValue r = new CellValue();
			if (error != 0 && function != 1) {
				r.setError(error);
				return r;
			}
			switch (function) {
				case 1:
					r.setNumber(count);
					break;
				case 2:
					if (numbers == 0) {
						r.setError((short) 2);
					} else {
						r.setNumber(sum / numbers);
					}
					break;
				case 3:
					r.setNumber(numbers > 0 ? max : 0);
					break;
				case 4:
					r.setNumber(numbers > 0 ? min : 0);
					break;
				case 5:
					r.setNumber(numbers > 0 ? product : 0);
					break;
				case 6:
					r.setNumber(numbers);
					break;
				case 7:
				case 9:
					if (numbers < 2) {
						r.setError((short) 2);
					} else {
						double var = (squares - sum * sum / numbers) / (numbers - 1);
						r.setNumber(function == 7 ? Math.sqrt(Math.max(0, var)) : var);
					}
					break;
				case 8:
				case 10:
					if (numbers < 1) {
						r.setError((short) 2);
					} else {
						double var = (squares - sum * sum / numbers) / numbers;
						r.setNumber(function == 8 ? Math.sqrt(Math.max(0, var)) : var);
					}
					break;
				default:
					r.setNumber(sum);
					break;
			}
			return r;
		}
	}

	private final Worksheet sheet;
	private final HashMap<CellSpan, HashMap<CellSpan, Summary[]>> cells =
			new HashMap<CellSpan, HashMap<CellSpan, Summary[]>>();
	private final ArrayList<CellSpan[]> pairs = new ArrayList<CellSpan[]>();
	private final Range area = new Range();
	private SpillRange totalsSource;
	private boolean enabled = true;

	public ConditionTable(Worksheet sheet) {
		this.sheet = sheet;
		area.setBounds2(-1, -1, -2, -2);
	}

	@Override
	protected Worksheet getSheet() {
		return sheet;
	}

	/**
	 * The values field.
	 */
	@Override
	public Entry getDataLabel() {
		return sheet.getRootEntry();
	}

	public void copy(ConditionTable source, CopyInfo info) {
		cells.clear();
		pairs.clear();
		area.assignFrom(source.area);
		enabled = source.enabled;
	}

	// ---------------------------------------------------------------------------------------------
	// Data fields
	// ---------------------------------------------------------------------------------------------

	public int getConditionCount() {
		return getValueCount();
	}

	public DataField getField(int i) {
		return getDataItem(i);
	}

	/**
	 * The number of data fields of the area.
	 */
	public int getItemCount() {
		return getValueCount();
	}

	/**
	 * The field a calculated field formula names by a data field's caption: the data field's source.
	 */
	public TargetType ruleAt(int i) {
		return getDataItem(i).getSourceField().getCell();
	}

	public int indexOfKey(StringSink key) {
		return indexOfCaption(key);
	}

	public int indexOfName(StringSink name) {
		return indexOfCaption(name);
	}

	public int indexOfCaption(StringSink caption) {
		for (int i = 0; i < getValueCount(); i++) {
			if (getDataItem(i).getLabel(true).compare(sheet.getCollationSource(), caption, true) == 0) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int indexOf(FormulaChain field) {
		for (int i = 0; i < getValueCount(); i++) {
			if (getDataItem(i).getSourceField() == field) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Drops the data fields made from the field.
	 */
	public void removeNode(FormulaChain field, boolean release) {
		for (int i = getValueCount(); --i >= 0;) {
			if (getDataItem(i).getSourceField() == field) {
				removeDataItem(getDataItem(i));
			}
		}
	}

	/**
	 * Adds a data field made from the field at the position.
	 */
	@Override
	public void moveNode(CellHandler from, FormulaChain field, int position) {
		if (from != null && from != this) {
			from.detachNode(field);
		}
		DataItem item = addDataItem(field, (short) 0, 0, null);
		int last = getValueCount() - 1;
		if (position >= 0 && position < last) {
			move(last, position);
		}
		item.setHandler(this);
	}

	@Override
	public void detachNode(FormulaChain field) {
		removeNode(field, false);
	}

	@Override
	protected void dataFieldsChanged() {
		sheet.markAllDirty();
	}

	/**
	 * Finds the data fields' sources again in the sheet.
	 */
	public void relink() {
		for (int i = getValueCount(); --i >= 0;) {
			if (getDataItem(i).getSourceField().isDeleted()) {
				removeDataItem(getDataItem(i));
			}
		}
	}

	public void reconnectTable(Worksheet sheet) {
		relink();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	// ---------------------------------------------------------------------------------------------
	// Summaries
	// ---------------------------------------------------------------------------------------------

	/**
	 * Drops every summary.
	 */
	public void resetCells() {
		cells.clear();
		pairs.clear();
	}

	/**
	 * Adds the record's values of each data field's source to the cell of the two lines.
	 */
	public void addCell(CellSpan outer, CellSpan inner, int record) {
		Summary[] s = summariesOf(outer, inner);
		SheetModel model = sheet.getModel();
		for (int i = 0; i < s.length; i++) {
			Cell source = getDataItem(i).getSourceField().getCell();
			s[i].add(model.getColumn(source.getIndex()).valueAt(record));
		}
	}

	private Summary[] summariesOf(CellSpan outer, CellSpan inner) {
		HashMap<CellSpan, Summary[]> row = cells.get(outer);
		if (row == null) {
			row = new HashMap<CellSpan, Summary[]>();
			cells.put(outer, row);
		}
		Summary[] s = row.get(inner);
		if (s == null) {
			s = new Summary[getValueCount()];
			for (int i = 0; i < s.length; i++) {
				s[i] = new Summary();
			}
			row.put(inner, s);
		}
		return s;
	}

	/**
	 * The value of the data field for the cell of the two lines, or null when no record falls in
	 * it.
	 */
	public CellValue getResult(CellSpan outer, CellSpan inner, int dataIndex) {
		HashMap<CellSpan, Summary[]> row = cells.get(outer);
		Summary[] s = row != null ? row.get(inner) : null;
		if (s == null || dataIndex < 0 || dataIndex >= s.length) {
			return null;
		}
		return s[dataIndex].result(getDataItem(dataIndex).getFunction());
	}

	/**
	 * Marks the cell of two total lines as shown.
	 */
	public void addTotal(CellSpan outer, CellSpan inner) {
		addPair(outer, inner);
	}

	/**
	 * Marks the cell of the two lines as shown.
	 */
	public void addPair(CellSpan outer, CellSpan inner) {
		pairs.add(new CellSpan[] { outer, inner });
	}

	public int getPairCount() {
		return pairs.size();
	}

	public CellSpan[] getPair(int i) {
		return pairs.get(i);
	}

	public void setTotalsSource(SpillRange source) {
		totalsSource = source;
	}

	/**
	 * True when a data field shows its values relative to other cells, which is done after every
	 * cell was summed.
	 */
	public boolean needsPropagation() {
		for (int i = 0; i < getValueCount(); i++) {
			if (getDataItem(i).getVariant() != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Computes the relative display of the cell of the lines at the indexes.
	 */
	public void propagate(int outer, int inner) {
	}

	/**
	 * True when some cell holds a summary.
	 */
	public boolean hasLiveCells() {
		return !cells.isEmpty();
	}

	// ---------------------------------------------------------------------------------------------
	// Area
	// ---------------------------------------------------------------------------------------------

	public Range getArea() {
		return area;
	}

	void setArea(int top, int left, int bottom, int right) {
		area.setBounds2(top, left, bottom, right);
	}

	/**
	 * Writes the shown cells' values into the sheet: row lines down from the data row, column lines
	 * across from the data column; with several data fields their values take one line each along
	 * the axis the values field is on.
	 */
	public void render() {
		Sheet2 canvas = sheet.getCanvas();
		int dataRow = sheet.getFirstDataRow();
		int dataColumn = sheet.getFirstDataColumn();
		int n = getValueCount();
		boolean valuesOnColumns = sheet.getDataAxis() != sheet.getPrimaryRows();
		for (CellSpan[] p : pairs) {
			for (int d = 0; d < n; d++) {
				int row = dataRow + (p[0] != null ? p[0].getRow() : 0);
				int col = dataColumn + (p[1] != null ? p[1].getRow() : 0);
				if (n > 1) {
					if (valuesOnColumns) {
						col = dataColumn + (p[1] != null ? p[1].getRow() : 0) * n + d;
					} else {
						row = dataRow + (p[0] != null ? p[0].getRow() : 0) * n + d;
					}
				}
				CellValue v = getResult(p[0], p[1], d);
				if (v == null) {
					continue;
				}
				if (v.isError()) {
					canvas.writeCell(row, col, v.getText(null), sheet.getStyleSource().styleAt(row, col), false);
				} else {
					canvas.writeCell(row, col, v.getNumber(), sheet.getStyleSource().styleAt(row, col), false);
				}
			}
		}
	}

	/**
	 * Clears the conditions the area's cells were formatted by.
	 */
	public void clearRules() {
	}

	/**
	 * Adds the conditions of the data area in the range.
	 */
	public void collectConditions(ConditionCollector collector, RangeBase range) {
		if (!area.isInvalid() && range.overlaps(area)) {
			collector.add(CellCondition.createBased(sheet, false));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Handler
	// ---------------------------------------------------------------------------------------------

	/**
	 * The data area.
	 */
	@Override
	public short getKind() {
		return 4;
	}

	@Override
	public boolean contains(int row, int column) {
		return !area.isInvalid() && area.containsCell(row, column);
	}

	@Override
	public boolean occupies(int row, int column) {
		return contains(row, column);
	}

	@Override
	public boolean acceptsItem(FormulaChain field, PivotItem item) {
		return item != null;
	}

	/**
	 * The data cells are computed; typing into one is refused.
	 */
	@Override
	public boolean edit(int row, int column, EditorCellState state) throws CellException {
		return false;
	}

	/**
	 * True when the rectangle lies inside the data area.
	 */
	public boolean validateMove(int row1, int column1, int row2, int column2) {
		return !area.isInvalid() && area.containsBounds(row1, column1, row2, column2);
	}
}
