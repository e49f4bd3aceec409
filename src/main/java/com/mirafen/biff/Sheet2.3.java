package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;

public class Sheet2 extends com.mirafen.collation.VersionedObject {

	private SheetHelper helper;

	/***
	 * The currently selected range.
	 */
	public CellRange selection = new CellRange();

	public com.mirafen.collation.TextIndex textBuffer = new com.mirafen.collation.TextIndex();

	public com.mirafen.textlayout.Rect formatTable = new com.mirafen.textlayout.Rect();

	public com.mirafen.textlayout.TextBorders borderTable = new com.mirafen.textlayout.TextBorders();

	CellStyle2[] columnModels;

	CellStyle2[] auxFormats;

	CellStyle2[] defaultFormats;

	boolean recalcPending2;

	int[] colWidths;

	// Cell that was replaced by the last call to resolveCell, if any.
	private Cell activeCell;

	short[] columnFlags = new short[1];

	private CellRange cellIndex = new CellRange();

	private CellRange rangeB = new CellRange();

	// Handles for moving selection and row/column
	private RangeShifter eventHandler;

	int colCount;

	public final Workbook workbook;

	// Top of the row span that needs a layout scan.
	int lastRow;

	// Bottom of the row span that needs a layout scan.
	int lastCol;

	EditorCellState evalState;

	int activeRow = 7;

	int activeCol = 96;

	int defaultColWidth = 96;

	private final ChangeTracker changeTracker = new ChangeTracker();

	int sheetIndex;

	public boolean locked;

	boolean calculating;

	int protectionFlags;

	boolean updating;

	short defaultAlign;

	private int cursorState = 255;

	short calcMode;

	String comment;

	TextCellList rowHeights = new TextCellList();

	TextCellList colLabels = new TextCellList();

	String sheetName;

	// Alternate sheet name.
	String sheetName2;

	public RunList columnInfo;

	public RunList colModel;

	// Cell rows of this sheet.
	public CellRow.CellRowList cellFormats = new CellRow.CellRowList();

	private final Cell.CellFactory cellFactory = new Cell.CellFactory();

	public final ConditionalRuleSet.RuleSetList dependencies = new ConditionalRuleSet.RuleSetList();

	private com.mirafen.collation.StateHolder drawObjects;

	private com.mirafen.collation.StateHolder formatProvider;

	private com.mirafen.collation.NestedArray functionRegistry;

	private com.mirafen.collation.NestedArray chartRegistry;

	HeaderFooter charts;

	private com.mirafen.collation.StateHolder clipboard;

	private boolean recalcPending;

	private final WorkbookHost formatter;

	// Box edge styles
	CellStyle2 boxA;

	CellStyle2 boxB;

	CellStyle2 boxC;

	public final com.mirafen.collation.NestedArray mergeRanges = new com.mirafen.collation.NestedArray(
			com.mirafen.drawing.FormattedCell.class);

	public final RegionFactory cellGrid = new RegionFactory();

	public final RegionFactory colListeners = new RegionFactory();

	boolean dirty;

	static final boolean ASSERTIONS_DISABLED = !Sheet2.class.desiredAssertionStatus();

	public final DataValidation.ValidationArray lockTracker = new DataValidation.ValidationArray();

	/***
	 * Active (selected) drawing object.
	 */
	public GRObject activeObject;

	boolean printPending = false;

	public String sheetTitle;

	private class RecalcTask extends CellRecord.ChangeSet {
		@Override
		protected void finishAll() {
			// The count is read before super.finishAll(), which may empty it. Duplicate rule sets
			// are merged only when something was pending.
			int registrySize = pendingCount();
			boolean hadPending = registrySize > 0;
			super.finishAll();
			if (hadPending) {
				Sheet2.this.dependencies.mergeDuplicates();
			}
		}
	}

	public static class CellValidator {

		protected boolean handleChange(CellRecord record,
				CellRecord.Change change)
				throws com.mirafen.collation.VersionException {

			// A change that does not overlap the record's range is dropped from the record. The
			// result is true either way.
			if (!record.overlapsRange(change.getX1(), change.getY1(),
					change.getX2(), change.getY2())) {
				record.removeChange(change);
			}

			return true;
		}

	}

	public class BranchCopier extends com.mirafen.collation.Binding {
		public final Sheet2 getOwner() {
			return Sheet2.this;
		}

		@Override
		public com.mirafen.collation.CellArray copyValue(com.mirafen.collation.CopyInfo copy) {
			Sheet2 other = (Sheet2) getOwner().newInstance(copy);
			return other.new BranchCopier(this, copy);
		}

		@Override
		public void copy(com.mirafen.collation.CopyableValue copyable, com.mirafen.collation.CopyInfo copy) {
			CopyContext copyContextA = (CopyContext) copy;
			BranchCopier otherBindings = (BranchCopier) copyable;
			CopyContext copyContextB = new CopyContext(getOwner(), otherBindings.getOwner());
			// The finished state of the incoming context carries over to the context built for the
			// two owning sheets.
			if (copyContextA.isFinished()) {
				copyContextB.markFinished();
			}

			getOwner().copy(((BranchCopier) copyable).getOwner(), copyContextB);
		}

		@Override
		public int compare(com.mirafen.collation.CopyableValue copyable) {
			// This is an identity test, not an ordering: 0 only for the same instance, 1 for
			// anything else.
			return copyable != this ? 1 : 0;
		}

		BranchCopier() {

		}

		protected BranchCopier(BranchCopier branchCopier, com.mirafen.collation.CopyInfo copyInfo) {
			super(branchCopier, copyInfo);
		}
	}

	protected Sheet2(Sheet2 source, com.mirafen.collation.CopyInfo copy) {

		super(source, copy);

		this.drawObjects = new com.mirafen.collation.StateHolder() {

			@Override
			protected com.mirafen.collation.WorkState createWorkState() {
				// Work states are built lazily on first use; each registers with its own session.
				// A hidden sheet produces hidden states.
				com.mirafen.drawing.Workbook2 session = Sheet2.this.workbook.takeDrawContext();
				DrawingState context = new DrawingState(Sheet2.this.handle(),
						session);
				if (Sheet2.this.isHidden())
					context.setHidden(true);
				session.register(context);
				return context;
			}

			@Override
			protected com.mirafen.collation.OwnerKey getOwnerKey() {
				return Sheet2.this.handle();
			}

		};
		this.formatProvider = new com.mirafen.collation.StateHolder() {

			@Override
			protected com.mirafen.collation.WorkState createWorkState() {
				com.mirafen.drawing.Workbook2 session = Sheet2.this.workbook.takeFormulaContext();
				DrawingState context = new DrawingState(Sheet2.this.handle(),
						session);
				if (Sheet2.this.isHidden())
					context.setHidden(true);
				session.register(context);
				return context;
			}

			@Override
			protected com.mirafen.collation.OwnerKey getOwnerKey() {
				return Sheet2.this.handle();
			}

		};
		this.functionRegistry = new com.mirafen.biff.records.merged.MergedRegionArray();
		this.chartRegistry = new com.mirafen.collation.NestedArray(
				com.mirafen.biff.pivot.Worksheet.class);
		this.clipboard = new com.mirafen.collation.StateHolder() {

			@Override
			protected com.mirafen.collation.WorkState createWorkState() {
				return new com.mirafen.biff.view.ViewState(Sheet2.this);
			}

		};
		this.workbook = (Workbook) source.workbook.cloneFor(copy);
		this.formatter = new WorkbookHost();
		initFields();

		// A shallow copy leaves the names unset and the dirty flag false.
		if (!copy.isShallow()) {
			dirty = workbook.embedded;
			sheetName = source.sheetName;
			sheetName2 = source.sheetName2;
		}
	}

	/***
	 * Refreshes the pending cells of this sheet.
	 */
	void refreshCells(boolean refreshValues, boolean triggerScripts,
			boolean incrementCount, short lastLoadLabel)
			throws InterruptedException {

		com.mirafen.collation.CollationSource col = workbook.getCollationSource();

		if (col == null) {
			return;
		}

		// Rows with no row object are skipped. When incrementCount is set, the collation source
		// advances once per present row.
		int count = getRowStoreCount();

		for (int j = 0; j < count; j++) {

			CellRow row = cellFormats.getRow(j);

			if (row != null) {

				if (incrementCount) {
					if (col != null) {
						col.advance();
					}
				}

				int last = row.count();
				Cell[] cells = row.cells;

				for (int i = 0; i < last; i++) {

					Cell cell = cells[i];

					if (cell != null) {
						// Only pending cells are refreshed.
						if (cell.isPending()) {
							cell.refresh(refreshValues, triggerScripts);
						}
					}
				}
			}
		}

		if (refreshValues) {

			if (hasUndo()) {

				com.mirafen.drawing.Sheet undoSnapshot = getCurrentState();

				for (int i = 0; i < undoSnapshot.getRecordCount(); i++) {
					com.mirafen.drawing.FormattedCell shape = undoSnapshot.getRecord(i);
					if (shape.handler != null) {
						shape.handler.reload(lastLoadLabel);
					}
				}
			}

			int k = getRangeListCount();

			while (k-- > 0) {
				getRangeList(k).disposeRules();
			}

			for (int i = 0; i < getPivotCount(); i++) {
				getPivot(i).flushCache();
			}
		}
	}

	public void releaseResources() {

		RangeIterator rangeIter = new RangeIterator(this);

		if (rangeIter.start()) {
			do {
				rangeIter.cell.invalidate();
			} while (rangeIter.nextCell());
		}

		if (hasUndo()) {

			com.mirafen.drawing.Sheet cur = getCurrentState();

			for (int i = 0; i < cur.getRecordCount(); i++) {
				cur.getRecord(i).handler.invalidate();
			}
		}

		columnInfo.resetCursor();

		// do-while: the first run after resetCursor is flushed even if stepNext reports no more.
		do {
			columnInfo.cursor.getStyle()
					.flushStyle();
		} while (columnInfo.stepNext());

		colModel.resetCursor();

		do {
			colModel.cursor.getStyle()
					.flushStyle();
		} while (colModel.stepNext());

		// release all frame styles.
		boxA.flushStyle();
		boxB.flushStyle();
		boxC.flushStyle();

		for (int i = 0; i < getDrawingCount(); i++) {
			getDrawing(i).refreshAll();
		}

		for (int i = 0; i < getPivotCount(); i++) {
			getPivot(i).flushCache();
		}
	}

	void resetDefaults() {
		columnInfo.init(1048575, 255, 255,
				true);
		colModel.init(16383, 2342,
				1860, false);
		extendRowSpan(0, 1048575);
	}

	void resetState(boolean sheetSwitch) {

		Sheet3 view = getView();

		resetDefaults();

		calcMode = 0;
		calculating = false;

		protectionFlags = 17408;
		updating = false;
		recalcPending = false;

		defaultAlign = 0;

		// forget about the frames
		boxA = boxB = boxC = null;

		view.reset();

		charts
				.attach(com.mirafen.collation.FormulaCodec.newHandleOf(workbook.getCollationSource()));

		sheetName2 = newSheetName(false, true);
		applySheetName(newSheetName(false, false), true, false);

		// give the slots that have no value a zero size.
		for (int i = 0; i < 4; i++) {
			if (view.getSlot(i).getValue() == 0) {
				view.getSlot(i).setSize(0, 0);
			}
		}

		if (sheetSwitch) {
			ensureBoxStyle();
		}
	}

	public void closeSheet() {
		releaseActiveObject();
		setVisibility((short) 1);

		// clear up the selection.
		getView().clearSelection();
	}

	private void releaseActiveObject() {

		try {
			if (activeObject != null) {
				// If setObjectShape throws, activeObject stays set, because it is only cleared
				// afterwards.
				setObjectShape(activeObject);
				activeObject = null;
			}
		} catch (CellException e) {
			e.printStackTrace();
		}
	}

	/***
	 * Clears this sheet; with editSheet set, also resets its settings and names.
	 */
	private void refreshSheet(boolean editSheet) {

		super.clear();

		if (editSheet) {
			comment = null;
			columnInfo.clear();

			colModel.clear();
			resetDefaults();

			getView().clear();
			rowHeights.clear();
			colLabels.clear();
			charts.clear();
			// The names become empty strings, not null.
			sheetName2 = "";
			sheetName = "";
			functionRegistry.clear();
		}
	}

	/***
	 * Set/Replace the row at the given row index with the passed cell row.
	 * 
	 * @param row
	 *            int - the row number.
	 * @param cellRow
	 *            CellRow - the cellRow to set/replace.
	 */
	void setRow(int row, CellRow cellRow) {
		cellFormats.put(row, cellRow);
	}

	/***
	 * Set/Replace the cell at the given row, col with the passed cell.
	 * 
	 * @param row
	 *            int - the row number.
	 * @param col
	 *            int - the col number.
	 * @param cell
	 *            Cell - the cell to set/replace.
	 */
	void setCell(int row, int col, Cell cell) {
		CellRow cellRow = cellFormats.getRow(row);
		// The row must already exist and its cells array must reach col; neither is grown here.
		cellRow.cells[col] = cell;
	}

	/***
	 * Clears all the rows for this sheet.
	 */
	void clearAllRows() {
		CellRow rowList;
		for (int k = 0; k < cellFormats.size(); k++) {
			rowList = cellFormats.getRow(k);
			if (rowList != null && rowList.cells != null) {
				for (int j2 = 0; j2 < rowList.cells.length; j2++) {
					rowList.cells[j2] = null;
				}
				rowList.cells = null;
			}
		}
		cellFormats.clear();
	}

	/***
	 * Makes room in the row list for the passed row.
	 * 
	 * @param row
	 *            int - requested row.
	 */
	void ensureRows(int row) {
		if (row >= cellFormats.size()) {
			// Capacity is row + 1 so that index row is valid; for example, row 9 needs 10 entries.
			cellFormats.ensureCapacity(row + 1, true);
		}
	}

	/***
	 * Makes room in the row list for the passed row.
	 * 
	 * @param row
	 *            int - requested row.
	 * @param noLimit
	 *            boolean - passed on to the row list.
	 */
	void ensureRows(int row, boolean noLimit) {
		if (row >= cellFormats.size()) {
			cellFormats.ensureCapacity(row + 1, noLimit);
		}
	}

	/***
	 * Raises the cursor state to the passed state.
	 */
	void raiseCursorState(int state) {
		// The state only rises, never falls.
		if (state > cursorState) {
			cursorState = state;
		}
	}

	/***
	 * @returns boolean - returns true if the passed sheet name matches the real
	 *          sheet name.
	 */
	boolean matchesSheetName(String sheetName) {
		return getBook().getCollator().matches(this.sheetName, sheetName);
	}

	/***
	 * @returns boolean - returns true if the passed sheet name matches the alt
	 *          sheet name.
	 */
	boolean matchesAltName(String sheetName) {
		return getBook().getCollator()
				.matches(this.sheetName2, sheetName);
	}

	/***
	 * Sets the sheet name for this sheet.
	 * 
	 * @param newName
	 *            The new sheet name to set for this sheet.
	 * @param update
	 *            Determines whether the workbook is notified of the change.
	 * @param updateActive
	 *            Determines whether update events are raised as well.
	 */
	void applySheetName(String newName, boolean update, boolean updateActive) {

		// Null-safe comparison: nothing happens, and no notification goes out, when the name is
		// unchanged.
		if (((sheetName == null) != (newName == null))
				|| (newName != null && !newName
						.equals(sheetName))) {

			this.sheetName = newName;

			if (update) {

				workbook.markModified(false);

				// A negative sheetIndex means there is no layout notification.
				if (sheetIndex >= 0) {
					workbook
							.notifyLayout(
									4,
									32,
									sheetIndex,
									1048575,
									16383,
									sheetIndex,
									-2, -2);
				}

				if (updateActive) {
					suspendEvents();
					endUpdate();
				}
			}
		}
	}

	void ensureBoxStyle() {

		// All three edge styles share one style, created once until resetState nulls them.
		if (boxA == null) {

			CellStyle2 a = new CellStyle2();
			a.setup(workbook.getFont(0),
					workbook.getDefaultForeground(),
					workbook.getDefaultBackground(),
					false, false, false, false, 4095,
					null, (short) 2, 0, false,
					(short) 1,
					(short) 0, false,
					(short) 0, false, true, false, false, true,
					false, 0, 14, 0, false);

			boxC = workbook.getStyle(workbook.styles.add(a));
			boxB = boxC;
			boxA = boxC;
		}
	}

	CellStyle2 mergeStyle(CellStyle2 colStyle, CellStyle2 cellStyle) {

		CellStyle2 mergedStyle;

		// The cells anchor stands for "no style of its own". If either side is the anchor, or both
		// are the same object, the other style is returned without a new style.
		if (cellStyle == workbook.getCellsAnchor()) {
			mergedStyle = colStyle;
		} else if (colStyle == workbook.getCellsAnchor() || colStyle == cellStyle) {
			mergedStyle = cellStyle;
		} else {

			// The merged style starts as a clone of cellStyle with colStyle applied over it. It is
			// interned, so equal merges share one instance.
			mergedStyle = (CellStyle2) cellStyle.clone(
							workbook.getCalcSettings());
			mergedStyle.setFrom(colStyle);
			mergedStyle = workbook.internStyle(mergedStyle);
		}
		return mergedStyle;
	}

	CellStyle2 styleAt(int row, int col) {
		// The columnInfo run at row supplies the overlaying style; the colModel run at col
		// supplies the base.
		return mergeStyle(columnInfo.nodeAt(row)
				.getStyle(), colModel.nodeAt(col).getStyle());
	}

	/**
	 * Returns the cell at row/col, creating or replacing it when the slot is empty or the factory
	 * does not accept the existing cell. Every call gives the returned cell a new version, even
	 * when the existing cell is reused.
	 */
	public Cell resolveCell(int row, int col, boolean dual,
			boolean autoCreate, boolean skipChecks, Cell.CellFactory factory) {

		CellRow col2 = getOrCreateRow(row);
		Cell cell = col2.getCell(col);
		Cell existingCell = cell;
		activeCell = null;

		ChangeStamp stamp = workbook.stamp;
		// An empty slot uses the stamp's saved version instead of a use count. A value of 1 or
		// less freezes the stamp before anything changes.
		int version = cell == null ? stamp.savedVersion : cell.getUseCount();

		if (version <= 1) {
			stamp.freeze();
		}

		if (cell != null && dual) {
			if (cell.isPinned() || printPending) {
				activeCell = cell;
				// With dual set, a pinned cell (or any cell while printPending is set) is never
				// reused. It is kept in activeCell, and a fresh cell takes its slot.
				cell = null;
			}
		}

		if (cell == null || !factory.matches(cell)) {
			// The new cell inherits the replaced cell's style reference. Only for an empty slot is
			// the style taken from styleAt (autoCreate) or the workbook's cells anchor.
			cell = factory.create(this, existingCell == null ? (autoCreate ? styleAt(row, col)
					: workbook.getCellsAnchor())
					: existingCell.getStyleRef(), row, col);

			if (existingCell != null) {
				// A replaced cell that is still held in activeCell is only unlinked with
				// setCell(null); otherwise removeCell drops it.
				if (activeCell != null) {
					col2.setCell(col, null);
				} else {
					col2.removeCell(col);
				}
				endUpdate();
			} else {
				col2.growIfNeeded(col);
			}

			col2.setCell(col, cell);
		}

		cell.setVersion(stamp.bumpVersion());

		// fix up the cell's view / range
		if (skipChecks) {
			fixupCell(row, col, cell);
		}

		// preserve the keep state
		if (existingCell != null && existingCell.isKept()) {
			cell.setKept(true);
		}

		boolean modified = workbook.dirtyFlag;
		endUpdate();
		beginUpdate();

		return cell;
	}

	public Cell getOrCreateCell(int row, int col, boolean dual,
			boolean autoCreate, boolean skipChecks) {
		return resolveCell(row, col, dual, autoCreate,
				skipChecks, cellFactory);
	}

	public Cell getOrCreateCellEngine(int row, int col, boolean dual,
			boolean autoCreate, boolean skipChecks) {
		return resolveCell(row, col, dual, autoCreate,
				skipChecks, workbook.getRecalcEngine().getCellFactory());
	}

	/***
	 * Fixes up the range / view of a cell.
	 * 
	 * @param row
	 *            int - the row.
	 * @param col
	 *            int - the col.
	 * @param cell
	 *            Cell - the current cell
	 */
	private void fixupCell(int row, int col, Cell cell) {

		int row2 = row;

		// A flagged style with items at the cell stretches the refresh down to the last row of the
		// rect there.
		if (cell.style.flag) {
			if (hasItemsIn(row, col, row, col)) {
				row2 = getRectAt(row, col).getLastRow();
			}
		}

		refreshRange(row, row2, false, true);
	}

	EditorCellState getEvalState() {

		// A single instance is shared and cleared on every call, so a caller must not keep it
		// across calls.
		if (evalState == null) {
			evalState = new EditorCellState();
		}

		evalState.clear();
		return evalState;
	}

	/***
	 * Sets the default level for the cols.
	 */
	void setColModelLevel(int level, boolean children) {

		colModel.setDefaultLevel(level);

		if (children) {
			rebuildLayout(false, false);
		}
	}

	/***
	 * Sets the default level for the rows.
	 */
	void setColumnInfoLevel(int level, boolean children) {

		columnInfo.setDefaultLevel(level);

		if (children) {
			rebuildLayout(false, false);
		}
	}

	public void markClean() {
		workbook.markModified(false);
	}

	public void rebuildLayout(boolean cols, boolean notify) {
		applyLayout(cols, notify, true);
	}

	void applyLayout(boolean cols, boolean notify,
			boolean knownModified) {

		if (notify) {
			// reset the region that needs to be scanned.
			extendRowSpan(0, 1048575);
		}

		if (knownModified) {
			workbook.markModified(false);
		}

		int flags = 4;
		int reason = 0;

		if (cols) {
			// With cols set, flags become 12 and reason 128; otherwise flags 4, reason 0.
			flags |= 8;
			reason = 128;
		}

		if (sheetIndex >= 0) {
			workbook.notifyLayout(flags, reason, sheetIndex,
					1048575,
					16383, sheetIndex, -2, -2);
		}
	}

	/***
	 * Extends the row span for this sheet.
	 */
	void extendRowSpan(int row1, int row2) {

		// The arguments may come in either order. lastRow only moves up and lastCol only moves
		// down, so the span only grows. After resetRowSpan, extendRowSpan(10, 5) gives lastRow 5
		// and lastCol 10.
		if (row1 > row2) {
			int temp = row1;
			row1 = row2;
			row2 = temp;
		}

		if (row1 < this.lastRow) {
			this.lastRow = row1;
		}

		if (row2 > lastCol) {
			lastCol = row2;
		}
	}

	void resetRowSpan() {
		// This is an empty span: the top starts at the maximum and the bottom at 0, so the next
		// extendRowSpan sets both ends.
		lastRow = 1048575;
		lastCol = 0;
	}

	void recalcRange(int origRow, int cols) {
		workbook.getRecalcEngine()
				.recalcRange(this, origRow, cols);
	}

	/***
	 * Applies a run of settings to the given range of columns.
	 */
	void setColumnRun(int x1, int xCount, boolean y1,
			int columnLevel, CellStyle2 styleData,
			int newExpansion, boolean modLevel, boolean state)
			throws CellException {
		workbook.markModified(false);
		colModel.applyRun(x1, xCount, y1, false,
				columnLevel, styleData, newExpansion, modLevel,
				state);
	}

	/***
	 * Sets the size of the given columns.
	 */
	public void setColumnSize(int x, int width,
			int zaWidth, boolean updateLayout) throws CellException {

		workbook.enterUpdate();

		// The lock and unlock bracket the size change and the rebuild, and leaveUpdate comes last.
		lockRange(false, true, 0, x);
		colModel.setSizeRange(x, width,
				zaWidth, updateLayout, false);
		rebuildLayout(false, true);
		unlockRange(false, true, 0, x);
		workbook.leaveUpdate();
	}

	public void setColumnDefault(int zaWidth)
			throws com.mirafen.collation.VersionException {

		lockRange(false, true, 0, 0);

		colModel.updateDefault(zaWidth, false);
		rebuildLayout(false, true);
		unlockRange(false, true, 0, 0);
	}

	/***
	 * Sets or clears the flag for the given range of columns.
	 */
	public void setColumnFlag(int x, int count, boolean state)
			throws CellException {

		lockRange(false, true, 0, x);

		colModel.setFlagRange(x, count, state);

		rebuildLayout(false, true);

		unlockRange(false, true, 0, x);
	}

	/***
	 * Applies a run of settings to the given range of rows.
	 */
	public void setRowRun(int y1, int yCount, boolean x1,
			boolean x2, int columnLevel, CellStyle2 styleData,
			int newExpansion, boolean modLevel, boolean state)
			throws CellException {

		workbook.markModified(false);
		columnInfo.applyRun(y1, yCount, x1, x2,
				columnLevel, styleData, newExpansion, modLevel,
				state);
	}

	/***
	 * Sets the size of the given rows.
	 */
	public void setRowSize(int y, int count, int zaHeight,
			boolean use1904Boolean, boolean updateLayout)
			throws CellException {

		workbook.enterUpdate();

		lockRange(true, false, y, 0);
		columnInfo.setSizeRange(y, count, zaHeight,
				use1904Boolean, updateLayout);
		rebuildLayout(false, updateLayout);
		unlockRange(true, false, y, 0);
		workbook.leaveUpdate();
	}

	void setRowDefault(int zaHeight, boolean defaultBool)
			throws com.mirafen.collation.VersionException {

		lockRange(true, false, 0, 0);
		columnInfo.updateDefault(zaHeight, defaultBool);
		rebuildLayout(false, defaultBool);
		unlockRange(true, false, 0, 0);
	}

	/***
	 * Sets the row flags unless clearing them is blocked by the view state.
	 */
	public void setRowFlagsIfNeeded(int y1, int yCount,
			boolean state) throws CellException {

		// Only clearing is blocked by a locked view state; setting the flag always goes ahead.
		if (!state) {

			if (hasViewState()) {
				if (getViewState().isLocked()) {
					return;
				}
			}
		}

		setRowFlags(y1, yCount, state);
	}

	/***
	 * Sets or clears the flag for the given row range and gives the
	 * non-pending cells in it a new version.
	 */
	public void setRowFlags(int y1, int yCount, boolean state)
			throws CellException {

		lockRange(true, false, y1, 0);

		try {
			columnInfo.setFlagRange(y1, yCount, state);
			// All touched non-pending cells share one new version. Pending cells keep theirs.
			int version = workbook.stamp.bumpVersion();
			boolean freeze = false;

			// yCount is used as an inclusive end row here, so the loop visits y1 through yCount.
			for (int y = y1; y <= yCount; y++) {
				CellRow cellRow = getRowObject(y);
				if (cellRow != null) {
					int index = cellRow.count();
					for (int x = 0; x < index; x++) {
						Cell cell = cellRow.getCell(x);
						if (cell != null) {
							if (!cell.isPending()) {
								if (cell.getUseCount() <= 1) {
									freeze = true;
								}
								cell.setVersion(version);
							}
						}
					}
				}
			}

			rebuildLayout(false, !state); 

			// Freezing waits until after the layout rebuild and happens only if some touched cell
			// had a use count of 1 or less.
			if (freeze) {
				workbook.stamp.freeze();
			}

			beginUpdate();
		} finally {
			unlockRange(true, false, y1, 0);
		}
	}

	boolean hasCellFlag(int row, int col) {
		Cell cell = getCell(row, col);
		return cell != null && cell.isStyled();
	}

	void refreshRow(int row, boolean b, boolean notify) {
		refreshRange(row, row, b, notify);
	}

	/***
	 * Returns the view of the passed cell as seen from the given row and
	 * column, clipped to the sheet's ranges.
	 */
	private CellView resolveView(int row, int col, Cell cell, CopyContext copy) {

		// A view covering more than one cell is always copied. A single view is returned unchanged
		// only when row/col lies inside it and this sheet owns the cell.
		CellView view = cell.getView();

		if (!view.isSingle()) {
			return view.copyFor(copy);
		}

		int top, left, bot, right;

		top = view.getTop();
		left = view.getLeft();
		bot = view.getBottom();
		right = view.getRight();

		if (row >= top && row <= bot) {
			if (col >= left && col <= right) {
				if (cell.owner == this) {
					return view;
				}
			}
		}

		// Otherwise the view bounds are clipped to rangeB before the anchor test.
		if (top < rangeB.getTop2()) {
			top = rangeB.getTop2();
		}

		if (bot > rangeB.getBottom()) {
			bot = rangeB.getBottom();
		}

		if (left < rangeB.getLeft()) {
			left = rangeB.getLeft();
		}

		if (right > rangeB.getRight()) {
			right = rangeB.getRight();
		}

		int row2 = cell.getRow();
		int col2 = cell.getCol();

		// When the cell is the clipped top-left corner, the view moves to row/col and keeps its
		// size, clipped to cellIndex. For example, rows 2..4 and cols 1..3 with the anchor at
		// (2,1), requested at (10,5), gives rows 10..12 and cols 5..7.
		if (row2 == top && col2 == left) {

			CellView newView = view.copyFor(copy);

			// set the number of rows and columns in the view.
			int top2 = row;
			int left2 = col;
			int bottom2 = row + (bot - top);
			int right2 = col + (right - left);

			if (top2 < cellIndex.getTop2()) {
				top2 = cellIndex.getTop2();
			}

			if (bottom2 > cellIndex.getBottom()) {
				bottom2 = cellIndex.getBottom();
			}

			if (left2 < cellIndex.getLeft()) {
				left2 = cellIndex.getLeft();
			}

			if (right2 > cellIndex.getRight()) {
				right2 = cellIndex.getRight();
			}

			newView.setBounds(workbook
					.getRecalcEngine(), top2, left2, bottom2, right2);
			return newView;
		}

		// Any other cell resolves through the cell at the anchor offset, which must exist.
		cell = getCell(row + top - row2, col + left - col2);
		return cell.getView();
	}

	public void fillCells(int top, int left, int bottom, int right,
			CellStyle2 cellBox) {

		// give all the new cells the same change ID
		int version = workbook.stamp.bumpVersion();
		CellRow rowList;
		// Rows up to bottom are reserved first, and growTo(right) makes cells[right] a valid
		// index. Existing cells are left untouched; new cells all share one version.
		ensureRows(bottom);

		for (int x = top; x <= bottom; x++) {

			rowList = getOrCreateRow(x);
			rowList.growTo(right);

			Cell[] cells = rowList.cells;

			for (int i = left; i <= right; i++) {

				if (cells[i] == null) {
					cells[i] = new Cell(this, cellBox);
					cells[i].setVersion(version);
				}
			}
		}
	}

	void clearRowIfEmpty(int row) {

		if (row <= getLastIndex()) {

			CellRow rowList = getRowObject(row);

			if (rowList != null) {
				// The row is dropped whenever it exists within getLastIndex(); its cells are not
				// inspected.
				setRow(row, null);
			}
		}
	}

	boolean containsStyle(CellStyle2 style) {

		CellRun current = colModel.getHead();

		while (true) {
			// Returns true as soon as one colModel run has a different style; false only when
			// every run uses the passed style. The head run must exist.
			if (style != current.getStyle()) {
				return true;
			}
			current = current.next;
			if (current == null) {
				break;
			}
		}
		return false;
	}

	/***
	 * Begin selection movement.
	 */
	public void beginShift(int column, int row, int boundLeft,
			int boundTop, int boundRight, int offset, boolean wrap,
			boolean bindCols, boolean x3, boolean boundBottom, int y)
			throws com.mirafen.collation.VersionException {

		releaseActiveObject();

		eventHandler = new RangeShifter(column, row,
				boundLeft, boundTop, boundRight, offset, wrap,
				bindCols, x3, boundBottom, y);
	}

	/***
	 * Ends selection movement (if there was any).
	 */
	public void endShift() {

		if (eventHandler != null) {

			eventHandler.clearChains();
			eventHandler = null;
		}
	}

	/***
	 * Begin and end a single shift.
	 */
	public void shiftRange(int column, int row, int boundLeft,
			int boundTop, int boundRight, int offset, boolean wrap,
			boolean bindCols, boolean x3, boolean boundBottom, int y)
			throws CellException, com.mirafen.collation.VersionException, ShiftException {
		beginShift(column, row, boundLeft, boundTop,
				boundRight, offset, wrap, bindCols, x3,
				boundBottom, y);
		commitShift();
	}

	/***
	 * Applies the pending shift and ends it.
	 */
	public void commitShift() throws CellException, com.mirafen.collation.VersionException,
			ShiftException {

		// beginShift must come first, because eventHandler is used without a null check. If
		// applyShift throws, the shift stays pending until endShift.
		eventHandler.applyShift();
		endShift();
	}

	void mergeRuleSet(ConditionalRule[] rules, RangeRef2[] ranges) {

		if (rules == null || rules.length == 0 || ranges == null) {
			return;
		}

		ConditionalRuleSet condition = null;
		int count = getRangeListCount();

		// see if there is a matching set of conditions.
		for (int i = 0; i < count; i++) {
			ConditionalRuleSet current = getRangeList(i);
			if (current.matches(rules)) {
				condition = current;
				break;
			}
		}

		if (condition == null) {

			condition = ConditionalRuleSet.create(this);

			for (int i = 0; i < rules.length; i++) {
				condition.addRule(rules[i]);
			}

			dependencies.add(condition);
		}

		// create the region
		Region region = new Region();

		for (int j = 0; j < ranges.length; j++) {
			region.addRectDefault(ranges[j]);
		}

		condition.replaceRanges(region);
	}

	public void addRuleSet(ConditionalRule[] rules, RangeRef2[] ranges) {

		if (rules == null || rules.length == 0 || ranges == null) {
			return;
		}

		// Unlike mergeRuleSet, this always adds a new set, even when an equal one exists.
		ConditionalRuleSet updates = ConditionalRuleSet.create(this);

		for (int i = 0; i < rules.length; i++) {
			updates.addRule(rules[i]);
		}

		dependencies.add(updates);

		// create the region
		Region region = new Region();

		for (int j = 0; j < ranges.length; j++) {
			region.addRectDefault(ranges[j]);
		}

		updates.replaceRanges(region);
	}

	/***
	 * Imports text data from a string into the designated range.
	 * 
	 * @param text
	 *            String - the text to import
	 * @param range
	 *            RangeRef - the range into which the text will be imported.
	 */
	public void importText(String text, RangeRef range, boolean clear,
			boolean autoSize) {
		com.mirafen.io.TextReader reader = new com.mirafen.io.TextReader(text);
		// Any import failure is swallowed, so the caller gets no signal. The reader is closed only
		// when the import completes.
		try {
			detectAndImport(range, reader, clear, autoSize);
			reader.close();
		} catch (Exception e) {
		}
	}

	/***
	 * Imports text data from a string into the designated range.
	 * 
	 * @param text
	 *            String - the text to import
	 * @param range
	 *            RangeRef - the range into which the text will be imported.
	 * @param delimiter
	 *            char - the delimiter that is used to separate cell data.
	 */
	public void importDelimitedText(String text, RangeRef range,
			boolean clear, boolean autoSize, char delimiter) {
		com.mirafen.io.TextReader reader = new com.mirafen.io.TextReader(
				text);
		try {
			importDelimited(range, reader, clear, autoSize,
					delimiter);
			reader.close();
		} catch (Exception e) {
		}
	}

	/***
	 * Counts tabs and commas in the text to pick the field separator, then
	 * imports it with this separator.
	 */
	void detectAndImport(RangeRef range, com.mirafen.io.CharReader reader,
			boolean clear, boolean autoSize) throws Exception {

		// Tabs and commas are counted over the whole text, not just the first line. A '\0'
		// character ends the input. CR LF counts as a single line break.
		char delimiter = '\t';
		int tabs = 0;
		int commas = 0;

		reader.reset();
		char c = reader.next();

		while (c != '\0') {

			while (c != '\r' && c != '\n') {

				if (c == '\t') {
					tabs++;
				}

				if (c == ',') {
					commas++;
				}

				c = reader.next();
				if (c == '\0') {
					break;
				}
			}

			if (c == '\r' || c == '\n') {
				char c2 = c;
				c = reader.next();
				if (c2 == '\r' && c == '\n') {
					c = reader.next();
				}
			} else {
				break;
			}
		}

		// The comma wins only with fewer than 2 tabs and more than 1 comma. "a,b\nc,d" gives ',';
		// "a,b" alone stays on tab.
		if (tabs < 2 && commas > 1) {
			delimiter = ',';
		}

		importDelimited(range, reader, clear, autoSize,
				delimiter);
	}

}
