package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.CacheSource;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.StringSink;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A pivot cache: the fields (Cell) read from a source range of a workbook, each with its items
 * and one value a record. The pivot sheets (Worksheet) built on the cache listen for changes to
 * its field groups. The workbook keeps its caches in its chart set; the position there is the
 * index the cache stream is written under.
 */
public class SheetModel implements PivotCache, ActiveCell, RefTarget {
	/**
	 * Told when the grouping of the cache's fields changes.
	 */
	public interface Listener {
		void groupCreated(Cell z);

		void groupRemoved(Cell z);

		void parentReplaced(Cell z);
	}

	private final Workbook book;
	private final ArrayList<Cell> fields = new ArrayList<Cell>();
	private final RuleList objects = new RuleList();
	private final ArrayList<SharedTable> sharedEntries = new ArrayList<SharedTable>();
	private final ArrayList<Listener> listeners = new ArrayList<Listener>();
	private final Calculator calculator = new Calculator();
	private CacheSource source;

	private int recordCount;
	private int baseFieldCount;
	private int expectedFieldCount;
	private int recordsPerBlock = 1;
	private int sourceType;
	private StringSink userName = new StringSink();
	private double refreshDate;
	private int refreshCount;
	private boolean active = true;
	private boolean pending;

	/**
	 * The six option bits of the cache header, by position.
	 */
	private boolean showGrid = true;
	private boolean showHeaders;
	private boolean frozen;
	private boolean outlined = true;
	private boolean summaryBelow;
	private boolean summaryRight = true;

	public SheetModel(Workbook book) {
		this.book = book;
	}

	public Workbook getWorkbook() {
		return book;
	}

	/**
	 * The position of the cache among the workbook's caches, or -1 when it is not registered.
	 */
	public int getIndex() {
		int n = book.chartCount();
		for (int i = 0; i < n; i++) {
			if (book.chartAt(i) == this) {
				return i;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------------

	/**
	 * Adds a field at the end; a single field is a calculated field.
	 */
	public Cell newRow(boolean single) {
		Cell cell = single ? new FormulaCell(this) : new Cell(this, false);
		cell.setIndex(fields.size());
		fields.add(cell);
		return cell;
	}

	public int getCellCount() {
		return fields.size();
	}

	public int getColumnCount() {
		return fields.size();
	}

	public int getCount() {
		return fields.size();
	}

	public int size() {
		return fields.size();
	}

	@Override
	public int getFieldCount() {
		return fields.size();
	}

	public Cell rowAt(int i) {
		return fields.get(i);
	}

	public Cell getColumn(int i) {
		return fields.get(i);
	}

	public Cell cellAt(int i) {
		return fields.get(i);
	}

	public Cell getCell(int i) {
		return fields.get(i);
	}

	public Cell getCellAt(int i) {
		return fields.get(i);
	}

	@Override
	public Cell getField(int i) {
		return fields.get(i);
	}

	/**
	 * The field whose name equals the key without case, or null.
	 */
	public Cell findCellByKey(StringSink key) {
		for (Cell c : fields) {
			if (c.getName().compare(null, key, true) == 0) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The number of fields read from the source; calculated fields follow them.
	 */
	public int getColumnLimit() {
		return baseFieldCount;
	}

	public void setBaseFieldCount(short count) {
		baseFieldCount = count;
	}

	public void setExpectedFieldCount(int count) {
		expectedFieldCount = count;
	}

	/**
	 * The number of calculated fields, which need the calculator's formula pass.
	 */
	@Override
	public int getFormulaCount() {
		int n = 0;
		for (Cell c : fields) {
			if (c.isFormula()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The number of nested calculated fields: how deep a formula walk can go.
	 */
	public int depth() {
		return getFormulaCount();
	}

	/**
	 * The number of fields with calculated items.
	 */
	public int breadth() {
		int n = 0;
		for (Cell c : fields) {
			for (int i = 0; i < c.size(); i++) {
				if (c.cellAt(i).isCalculated()) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	public int getNextIndex() {
		return sharedEntries.size();
	}

	public void addSharedEntry(SharedTable table, int index) {
		sharedEntries.add(index, table);
	}

	// ---------------------------------------------------------------------------------------------
	// Records
	// ---------------------------------------------------------------------------------------------

	public int getRowCount() {
		return recordCount;
	}

	@Override
	public int getRecordCount() {
		return recordCount;
	}

	public int getRowLimit() {
		return recordCount;
	}

	public void setRecordCount(int count) {
		recordCount = count;
	}

	/**
	 * Ends the records read from the stream: the record count is the one the header gave.
	 */
	public void finishRow(int count) {
		recordCount = count;
	}

	/**
	 * Resolves the fields' grouping once every field has been read.
	 */
	public void finishLoading() {
		for (Cell c : fields) {
			if (c.getParent() != null && c.getGroup() == null && !c.isBelow()) {
				c.setGroup(new RowGroup(c));
			}
		}
		pending = false;
	}

	public void setRecordsPerBlock(int recordsPerBlock) {
		this.recordsPerBlock = recordsPerBlock;
	}

	public void setRefreshDate(double refreshDate) {
		this.refreshDate = refreshDate;
	}

	public double getRefreshDate() {
		return refreshDate;
	}

	// ---------------------------------------------------------------------------------------------
	// Source
	// ---------------------------------------------------------------------------------------------

	public CacheSource getSource() {
		return source;
	}

	public void setSource(CacheSource source) {
		this.source = source;
	}

	/**
	 * 0 for a worksheet range, 1 external data, 2 consolidation, 3 scenarios.
	 */
	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(byte type) {
		sourceType = type;
	}

	public int getAlignmentCode() {
		return sourceType;
	}

	public StringSink getUserName() {
		return userName;
	}

	public void setUserName(StringSink name) {
		userName = name != null ? name : new StringSink();
	}

	/**
	 * Reads the records of the source range again: the fields keep their items, new values add
	 * items, items no record holds any more are marked missing.
	 */
	public void rebuildCache() throws CellException {
		if (source == null) {
			return;
		}
		source.read(this);
		refreshCount++;
		pending = true;
		commit();
	}

	/**
	 * Fills the fields from a table of values: the first row holds the field names, each further
	 * row one record.
	 */
	public void load(CellValue[][] table) {
		int columns = table.length > 0 ? table[0].length : 0;
		for (int col = 0; col < columns; col++) {
			CellValue head = table[0][col];
			StringSink name = head != null && !head.isEmpty() ? head.getText(null) : new StringSink();
			Cell cell = col < baseFieldCount ? fields.get(col) : null;
			if (cell == null) {
				cell = newRow(false);
			}
			cell.setText(name);
			boolean[] used = new boolean[cell.size()];
			cell.clearRecords();
			for (int row = 1; row < table.length; row++) {
				CellValue v = table[row][col];
				if (v == null) {
					v = new CellValue();
				}
				cell.addRecord(v);
				CellValue item = cell.valueAt(row - 1);
				if (item != null && item.getPosition() < used.length) {
					used[item.getPosition()] = true;
				}
			}
			boolean changed = cell.size() != used.length;
			for (int i = 0; i < used.length; i++) {
				changed |= cell.cellAt(i).isMissing() == used[i];
				cell.cellAt(i).setMissing(!used[i]);
			}
			cell.refresh(changed);
		}
		baseFieldCount = Math.max(baseFieldCount, columns);
		expectedFieldCount = fields.size();
		recordCount = Math.max(0, table.length - 1);
		recordsPerBlock = columns > 0 ? Math.max(1, (int) Math.ceil(8192.0 / columns) - 1) : 1;
	}

	// ---------------------------------------------------------------------------------------------
	// Views
	// ---------------------------------------------------------------------------------------------

	public void addListener(Listener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	/**
	 * Ends a change of the fields: the calculator drops its results.
	 */
	public void commit() {
		if (pending) {
			calculator.reset();
			pending = false;
		}
	}

	public Calculator getCalculator() {
		return calculator;
	}

	/**
	 * Gives the calculated items' formulas their fields again after the fields changed.
	 */
	public void relink() {
		for (SharedTable t : sharedEntries) {
			t.relink(this);
		}
		for (int k = 0; k < objects.getCount(); k++) {
			CellCondition c = objects.get(k);
			c.refresh();
		}
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getRefreshCount() {
		return refreshCount;
	}

	/**
	 * The number of fields with calculated items, which add totals of their own.
	 */
	public int getTotalsCount() {
		return breadth();
	}

	/**
	 * The number of conditions the calculated items are bound by.
	 */
	public int getTotalsRuleCount() {
		return objects.getCount();
	}

	public RuleList.Binder createBinder(Worksheet sheet) {
		return new RuleList.Binder(sheet);
	}

	public RuleList.RuleFinder finderFor(Worksheet sheet) {
		return objects.createFinder(sheet);
	}

	// ---------------------------------------------------------------------------------------------
	// Conditions of calculated items
	// ---------------------------------------------------------------------------------------------

	public int getObjectCount() {
		return objects.getCount();
	}

	public CellCondition getObject(int i) {
		return objects.get(i);
	}

	public void addCondition(CellCondition condition) {
		objects.add(condition);
	}

	/**
	 * The field a condition names by its 1-based index; 0 names none.
	 */
	@Override
	public Cell fieldAt(int index) {
		return index > 0 && index <= fields.size() ? fields.get(index - 1) : null;
	}

	@Override
	public int getFilterCount() {
		return 0;
	}

	@Override
	public PivotFilter getFilter(int i) {
		throw new IndexOutOfBoundsException(Integer.toString(i));
	}

	@Override
	public FormulaEvaluator.Scope createEvaluator(Worksheet sheet) {
		return new FormulaEvaluator.Scope(sheet, this);
	}

	/**
	 * The cache is shared by the copies of a pivot sheet.
	 */
	@Override
	public SheetModel copyArea(CopyInfo info) {
		return this;
	}

	@Override
	public SheetModel cloneFor(CopyInfo info) {
		return this;
	}

	// ---------------------------------------------------------------------------------------------
	// Header options
	// ---------------------------------------------------------------------------------------------

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setShowGrid(boolean b) {
		showGrid = b;
	}

	public boolean isShowHeaders() {
		return showHeaders;
	}

	public void setShowHeaders(boolean b) {
		showHeaders = b;
	}

	/**
	 * Bit 2 of the header: the cache keeps no records.
	 */
	public boolean isSummaryOnly() {
		return frozen;
	}

	public void setFrozen(boolean b) {
		frozen = b;
	}

	public boolean isOutlined() {
		return outlined;
	}

	public void setOutlined(boolean b) {
		outlined = b;
	}

	/**
	 * Bit 4 of the header.
	 */
	public boolean isFrozen() {
		return summaryBelow;
	}

	public void setSummaryBelow(boolean b) {
		summaryBelow = b;
	}

	/**
	 * Bit 5 of the header.
	 */
	public boolean isRightToLeft() {
		return summaryRight;
	}

	public void setSummaryRight(boolean b) {
		summaryRight = b;
	}

	/**
	 * Keeps the values of calculated fields once computed for a record, until the fields or their
	 * formulas change.
	 */
	public static final class Calculator {
		private final HashMap<Long, CellValue> values = new HashMap<Long, CellValue>();

		CellValue get(Cell field, int record) {
			return values.get(key(field, record));
		}

		void put(Cell field, int record, CellValue value) {
			values.put(key(field, record), value);
		}

		private static Long key(Cell field, int record) {
			return Long.valueOf(((long) field.getIndex() << 32) | (record & 0xffffffffL));
		}

		public void reset() {
			values.clear();
		}
	}
}
