/*
 * Holds the state of one chart document: its parts (layout, cell view, chart data, worksheet,
 * color table, options and clip rectangle), its chart mode, and the drawing callbacks it answers
 * as a Drawable and SheetAccess. Setters and option changes set the needsRefresh and sheetChanged
 * flags. ensureState later reads the host's SheetModel, picks a render state of 0, 1 or 2, and
 * rebuilds the parts. Change notices go out through one shared ChartInputEvent to the registered
 * ChangeHandlers, then to the host. Model, collation, layout info and cell callbacks all go
 * through the host, so setHost must come before any of those calls; only the one-argument
 * constructor sets it.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.biff.CellRefreshListener;
import com.mirafen.biff.DrawingDocument;
import com.mirafen.biff.LayoutInfo;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.ArrayBuilder;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellValue;
import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollateInfo;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CompiledFormula;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.FormatException;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.chart.LayoutState;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.StateException;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.ValueList;
import com.mirafen.drawing.Anchor;
import com.mirafen.drawing.Drawable;
import com.mirafen.drawing.FillContainer;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.Marker;
import com.mirafen.drawing.ShapeMarker;
import com.mirafen.drawing.Sheet;
import com.mirafen.drawing.SheetAccess;
import com.mirafen.drawing.SheetHandle;
import com.mirafen.drawing.Workbook2;
import com.mirafen.formula.ExternalRef;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.Span;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Rect;
import com.mirafen.grid.GridModel;
import com.mirafen.undo.Undoable;

import java.util.ArrayList;
import java.util.Vector;

public class Config extends GridModel implements Drawable, SheetAccess
{
	public LayoutModel layout;
	public CellView cellView;
	public ChartData chartData;
	public Worksheet worksheet;
	public ColorTable colorTable;
	private Options options;
	public boolean compact;
	public boolean legacy;
	/**
	 * Set whenever the model must be read again. Only ensureState clears it, and only after
	 * calling model.refresh().
	 */
	public boolean needsRefresh;
	public ClipRect clipRect;

	public Sheet sheet;
	/**
	 * Set when the parts need flushing. flushPending clears it, but only while rendering is
	 * enabled.
	 */
	boolean sheetChanged;
	/**
	 * The last result of ensureState, returned again until needsRefresh is set: 0 nothing to draw,
	 * 1 drawn, 2 too much data.
	 */
	private short cachedMode;
	/**
	 * The chart mode that all the isMode predicates test. setMode, resetAll, copyContents and the
	 * resetPanes option of applyFlags change it.
	 */
	private short mode;
	private WorkbookHost host;
	private Vector changeHandlers;
	private Vector selectionListeners;
	/**
	 * One event object reused for every notice. ensureElements creates it on demand and stamps the
	 * mask on it; removing the last change handler drops it.
	 */
	private ChartInputEvent inputEvent;
	private Point2 pointCache;
	private Cell cellCache;
	/**
	 * Two separate scratch lists, so a caller can hold two evaluated results at once. Each getter
	 * clears its own list on every call.
	 */
	private ValueList valueBufferA;
	private ValueList valueBufferB;
	private CompiledFormula compiledFormula;
	private NestedArray pointArray;
	private NestedArray borderArray;
	private NestedArray blockArray;
	private NestedArray widgetArray;
	private LayoutHandle layoutHandle;
	private Scratch scratch;
	/**
	 * Grown on demand by getCellBuffer and getString. Slot i holds an entry numbered i + 1.
	 */
	private NestedArray cellBuffers = new NestedArray(Cell.class);
	private NestedArray stringBuffers = new NestedArray(StringSink.class);
	private boolean recalcEnabled = true;
	private boolean renderEnabled = true;
	private boolean busy = false;
	/**
	 * Either null or exactly six blocks. getCellArrays creates them all together and clearArrays
	 * releases them all together.
	 */
	private ArrayBlock[] cellArrays;
	public String label;

	public void prepareChart()
	{
		ensureState();
		chartData.prepare();
	}

	public boolean isRecalcEnabled()
	{
		return recalcEnabled;
	}

	public boolean isCompact()
	{
		return compact;
	}

	public boolean isLocked()
	{
		// && binds tighter than ||, so an active host alone makes the chart locked. Without one,
		// the chart-data lock, the cell-view lock and the worksheet lock must all be on.
		return isHostActive() || chartData.lockState.isOn()
			&& cellView.lockState.isOn()
			&& worksheet.isLocked();
	}

	public boolean isLegacy()
	{
		return legacy;
	}

	public boolean isHostActive()
	{
		return host.isActive();
	}

	public boolean isPrintOnly()
	{
		// Print-only needs an active host whose layout info is not interactive. With no active
		// host the result is false.
		return isHostActive() && !getLayoutInfo().isInteractive();
	}

	public String formatName(int index) {
		return StringTables.forCollation(getCollation()).getName(index);
	}

	public ChartElement getElement(short mode, int index) throws CellException
	{
		// The local variable is not read again. Fetching it still runs ensureState, so a pending
		// refresh happens before any element is looked up.
		Worksheet worksheet = getActiveWorksheet();
		switch (mode)
		{
			// Mode 0 accepts only index 0 (the first element), mode 1 accepts any index below
			// getElementCount(), and mode 2 accepts only index 0, which it maps to the last
			// element. For example, with 4 elements, mode 2 and index 0 give element 3.
			case 0:
				if (index == 0)
					return getElementAt(0);
				break;
			case 1:
				if (index >= 0 && index < getElementCount())
					return getElementAt(index);
				break;
			case 2:
				if (index == 0)
					return getElementAt(getElementCount() - 1);
				break;
		}
		// Reached for any other mode and for any index outside the range its mode allows.
		throw new BadArgumentException();
	}

	public CellBorderInfo getBorder(int row) throws CellException {
		// The row argument is checked against the worksheet's column count. Negative or too-large
		// values throw BadArgumentException instead of reaching getColumn.
		Worksheet worksheet = getWorksheetChecked();
		if (row >= 0 && row < worksheet.getColumnCount())
			return worksheet.getColumn(row);
		throw new BadArgumentException();
	}

	public ChartSeries getCell(int row, int col) throws CellException {
		// getBorder does the first range check, and the column index is then checked against that
		// border's series count. getOrCreateSeries is reached only for 0 <= col < count.
		CellBorderInfo border = getBorder(row);
		if (col >= 0 && col < border.getSeriesCount())
			return border.getOrCreateSeries(col);
		throw new BadArgumentException();
	}

	public void addChangeHandler(ChangeHandler element)
	{
		// The vector is created with the first handler and set back to null when the last handler
		// leaves. changeHandlerCount treats null as 0.
		if (changeHandlers == null)
			changeHandlers = new Vector();
		changeHandlers.addElement(element);
	}

	public void removeChangeHandler(ChangeHandler element)
	{
		if (changeHandlers != null)
		{
			changeHandlers.removeElement(element);
			if (changeHandlers.size() < 1)
			{
				changeHandlers = null;
				// With no handlers left, the shared event goes too. ensureElements builds a fresh
				// one the next time a handler exists and a notice is sent.
				inputEvent = null;
			}
		}
	}

	public void addSelectionListener(SelectionListener listener)
	{
		if (selectionListeners == null)
			selectionListeners = new Vector();
		selectionListeners.addElement(listener);
	}

	public void removeSelectionListener(SelectionListener listener)
	{
		if (selectionListeners != null)
		{
			selectionListeners.removeElement(listener);
			if (selectionListeners.size() < 1)
			{
				selectionListeners = null;
			}
		}
	}

	public void applyFlags(int flags) throws CellException {
		// The chart type is the low byte of the flags. For example, flags 0x2000105 give type 5,
		// and the remaining bits select the options read below.
		short type = (short)(flags & 0xff);
		if (!ChartMath.isValidFlags(flags) || !ChartMath.isValidType(type))
			throw new BadArgumentException();
		SheetModel model = getModel();
		int models = model.getSeriesCount();
		// The case labels are whole flag words, not single bits, so they match only when every bit
		// agrees. For those words the model must hold exactly the listed number of series, or
		// StateException is thrown. Any other word passes without a count check. Both throws come
		// before any state is changed.
		switch (flags) {
			case 1476609:
				if (models != 3)
					throw new StateException();
				break;
			case 3573761:
			case 5670913:
				if (models != 4)
					throw new StateException();
				break;
			case 7768065:
				if (models != 5)
					throw new StateException();
				break;
			default:
		}

		// Each option is one bit of the flag word. Bits set outside these masks and the type byte
		// are ignored here.
		boolean selectAll = (flags & 0x100) != 0;
		boolean hidden = (flags & 0x40000) != 0;
		boolean raw = (flags & 0x10000) != 0;
		boolean category = (flags & 0x2000) != 0;
		boolean col = (flags & 0x200) != 0;
		boolean keepText = (flags & 0x400) != 0;
		boolean indent = (flags & 0x4000) != 0;
		boolean lastRow = (flags & 0x8000) != 0;
		boolean alpha = (flags & 0x80000) != 0;
		boolean insets = (flags & 0x1000) != 0;
		boolean header = (flags & 0x20000) != 0;
		boolean footer = (flags & 0x800) != 0;
		boolean borderAll = (flags & 0x100000) != 0;
		boolean borderTop = (flags & 0x200000) != 0;
		boolean resetPanes = (flags & 0x400000) != 0;
		boolean active = (flags & 0x800000) != 0;
		boolean statusHidden = (flags & 0x1000000) != 0;
		boolean refresh = (flags & 0x2000000) != 0;
		boolean frozen = (flags & 0x4000000) != 0;

		// The old mode must be read first, because resetAll overwrites mode with the new type and
		// changeMode needs both values.
		short prevMode = this.mode;
		resetAll(false, type);
		worksheet.changeMode(prevMode, type, true, true);

		// resetAll has set needsRefresh, so this call reads the model again and rebuilds the parts
		// before the first section and its panes are fetched.
		ensureState();
		SheetState sheetState = worksheet.getFirstSection();
		CellPane cellPane = sheetState.getCellPane();
		RowHeaderPane headerPane = sheetState.getHeaderPane();
		Block block = sheetState.getBlock(type);

		block.selected = selectAll;
		block.byColumn = col;
		worksheet.setExtended(active);
		worksheet.footerArea.visible = !statusHidden;
		chartData.modified = true;
		// A change value of 2 is set on the rows of both panes unconditionally. The column state
		// is set only in the insets branch below.
		cellPane.rowState.change = 2;
		headerPane.rowState.change = 2;
		block.blended = alpha;
		block.frame.setFrozen(frozen);
		// Either selectAll or col moves the block offset to -100; the flags themselves are stored
		// on the block just above.
		if (selectAll || col)
			block.offset = -100;
		if (hidden)
			worksheet.recalc();
		if (raw)
			cellPane.primary.cache.clear();
		if (header)
			headerPane.primary.cache.clear();
		if (keepText)
			cellPane.getText().enabled = false;
		if (insets)
		{
			headerPane.getInsets().enabled = true;
			headerPane.colState.change = 2;
			headerPane.secondary.cache.clear();
			// The cell pane gets the same insets treatment as the header pane only while the first
			// axis is frozen.
			if (hasFrozenFirst())
			{
				cellPane.getInsets().enabled = true;
				cellPane.colState.change = 2;
				cellPane.secondary.cache.clear();
			}
		}
		// The category bit has an effect only when the type byte is 5.
		if (type == 5)
			worksheet.setCategory(category);
		if (footer)
		{
			// Each option builds its own Snapshot and calls update() after setting values and
			// before the worksheet or block receives it.
			Snapshot defaults = new Snapshot(this);
			defaults.setVisible(false);
			defaults.setType((short)0);
			defaults.update();
			worksheet.setPrimaryStyle(defaults);
		}
		if (indent)
			worksheet.setActiveRow(20);
		if (lastRow)
		{
			Snapshot defaults = new Snapshot(this);
			defaults.setPattern((short)255);
			defaults.update();
			worksheet.setSecondaryStyle(defaults);
		}
		if (borderAll)
		{
			// One snapshot serves both steps. When borderTop is off it first styles the last
			// column (index models - 1) and is then given a pattern and color and added to the
			// block's border list. The later setters change the same object the column received.
			Snapshot defaults = new Snapshot(this);
			if (!borderTop)
			{
				defaults.setVisible(false);
				defaults.setType((short)6);
				defaults.setForeground(new ColorIndex(0));
				defaults.setBackground(new ColorIndex(0));
				defaults.update();
				worksheet.getColumn(models - 1).applyStyle(defaults);
			}
			defaults.setPattern((short)1);
			defaults.setColor(new ColorIndex(0));
			defaults.update();
			block.borders.list.add(defaults);
		}
		if (borderTop)
		{
			block.width = 150;
			block.borders.top = true;
		}
		if (resetPanes)
		{
			// The mode field is written directly, so setMode's relayout, setFixed and notice steps
			// do not run for this change.
			mode = 5;
			CellBorderInfo border = worksheet.getFirstColumn();
			Snapshot defaults = new Snapshot(this);
			defaults.setWrap(true);
			defaults.setShrink(true);
			defaults.update();
			border.applyStyle(defaults);

			worksheet.setLevel(3, false);
			border.setLineStyle((short)0, true);
			border.setLineWidth(2, true);
			headerPane.wrap = false;
			headerPane.align = 4;

			worksheet.getSection(1).getHeaderPane().shown = false;
			worksheet.getSection(2).getHeaderPane().align = 3;
		}
		if (refresh)
			block.extra.refresh = true;

		// Forces the next ensureState to read the model again, then notifies handlers with the
		// notify bit included.
		needsRefresh = true;
		markDirty(true);
	}

	public void copyFrom(Config element)
	{
		// A fresh CopyInfo is created because none is passed; copyContents does the real work.
		super.copy(element, defaultCopyInfo());
	}

	@Override
	protected CellArray newCellArray(CopyInfo info) {
		// Always throws, because a Config never creates a cell array through this path.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void copyContents(CopyableValue value, CopyInfo info) {
		// Creates a CopyInfo when info is null, so every part below shares one copy map.
		CopyInfo subInfo = copyInfo(info);
		Config element = (Config)value;
		worksheet.copy(element.worksheet, subInfo);
		chartData.copy(element.chartData, subInfo);
		layout.copy(element.layout, subInfo);
		legend.copyFrom(element.legend, subInfo);
		cellView.copy(element.cellView, subInfo);
		colorTable.copy(element.colorTable, subInfo);
		clipRect.copy(element.clipRect, subInfo);
		options.copyFrom(element.options);
		compact = element.compact;
		legacy = element.legacy;
		mode = element.mode;

		// The parts are copied before the superclass state, and the refresh flags are set after
		// both, so the next ensureState and flush see the copied data.
		super.copyContents(value, subInfo);

		needsRefresh = true;
		sheetChanged = true;
		markDirty(true);
	}

	public Snapshot newSnapshot()
	{
		Snapshot defaults = new Snapshot(this);
		defaults.setDefault(true);
		return defaults;
	}

	public Undoable newUndo(String name) {
		return new UndoSnapshot(this, name);
	}

	public boolean hasActiveSheet() {
		return worksheet.isActive();
	}

	public Worksheet getActiveWorksheet() {
		return getWorksheetChecked();
	}

	public int computeExtent()
	{
		// Adds the largest point count of any series to the extent of the first axis object,
		// truncated to int.
		return computeMaxValue() + (int) worksheet.getAxis(0).axisObject.getExtent();
	}

	public ChangeHandler getChangeHandler(int index)
	{
		// Throws when no handlers are registered, because the vector is then null. Callers stay
		// below changeHandlerCount().
		return (ChangeHandler)changeHandlers.elementAt(index);
	}

	public int changeHandlerCount() {
		return changeHandlers != null
			? changeHandlers.size()
			: 0;
	}

	public SelectionListener getSelectionListener(int index)
	{
		return (SelectionListener)selectionListeners.elementAt(index);
	}

	public int selectionListenerCount() {
		return selectionListeners != null
			? selectionListeners.size()
			: 0;
	}

	public short getMode()
	{
		return mode;
	}

	public SheetModel getModel() {
		return host.getModel();
	}

	public StringSink getString(int index) {
		// Grows the list so index is valid, filling each new slot with a text formatted from its
		// 1-based number. For example, size 2 and index 4 set size 5 and fill slots 2, 3 and 4
		// from "3", "4" and "5". Existing entries are kept and returned as they are.
		int length = stringBuffers.size();
		if (index >= length) {
			int newLength = index + 1;
			stringBuffers.setSize(newLength, true);
			for (int i = length; i < newLength; i++) {
				StringTables table = StringTables.forCollation(getCollation());
				String string = table.format(1073741824,
					String.valueOf(i + 1));
				StringSink buffer = new StringSink(string);
				stringBuffers.set(i, buffer);
			}
		}
		return (StringSink)stringBuffers.get(index);
	}

	public Cell getCellBuffer(int index) {
		// Same growth rule as getString. For example, with 1 cell and index 3, cells numbered 2, 3
		// and 4 are added in slots 1 to 3.
		int length = cellBuffers.size();
		if (index >= length) {
			int newLength = index + 1;
			cellBuffers.setSize(newLength, true);
			for (int i = length; i < newLength; i++) {
				Cell cell = new Cell();
				cell.setIndex(i + 1);
				cellBuffers.set(i, cell);
			}
		}
		return (Cell)cellBuffers.get(index);
	}

	public Marker getMarker() {
		return getSheet().getState();
	}

	public Sheet getSheet() {
		// The sheet is created once, registered with the host's workbook and announced through
		// onSheetChanged. Without a host, the current value is returned, which may be null.
		if (host != null && sheet == null) {
			Workbook2 workbook = host.getWorkbook();
			sheet = createSheet(workbook);
			workbook.addSheet(sheet);
			onSheetChanged();
		}
		return sheet;
	}

	public Options getOptions() {
		return options;
	}

	public void scaleRect(ClipRect src, ClipRect dest) {
		computeScaledRect(src, dest);
		// Divides each field of the scaled rectangle by 15 with integer division. For example,
		// 4072 becomes 271.
		dest.left /= 15;
		dest.top /= 15;
		dest.width /= 15;
		dest.height /= 15;
	}

	public void computeScaledRect(ClipRect src, ClipRect dest) {
		Point2 point = getPointCache();
		// The point receives the clip size measured with 72 taken off by grow.
		loadPoint(point);
		int clipWidth = point.x;
		int clipHeight = point.y;
		// Source values scale from a 0..4000 range onto the clip size, and adding 2000 rounds
		// halves up. For example, left 1 with width 2000 gives (2000 + 2000) / 4000 = 1, plus the
		// 72 offset gives 73. Width and height get no offset.
		dest.left = 72 + (src.left * clipWidth + 2000) / 4000;
		dest.top = 72 + (src.top * clipHeight + 2000) / 4000;
		dest.width = (src.width * clipWidth + 2000) / 4000;
		dest.height = (src.height * clipHeight + 2000) / 4000;
	}

	public NestedArray createFormatArray() {
		ArrayBuilder formats = new ArrayBuilder(CellFormat.class);
		// The collate info is prepared before the builder is initialised with it.
		CollateInfo collateInfo = new CollateInfo(getCollation());
		collateInfo.prepare();
		formats.init(true, false, collateInfo);
		formats.setSorted(false);
		// Formats are gathered unsorted in a fixed order: layout, cell view, chart data, then
		// worksheet.
		layout.addFormats(formats);
		cellView.addFormats(formats);
		chartData.addFormats(formats);
		worksheet.addFormats(formats);
		return formats;
	}

	public Snapshot createSnapshotCopy() {
		Snapshot defaults = new Snapshot(this);
		// Collects layout and worksheet styles into one snapshot. getWorksheetChecked runs
		// ensureState first. Font and fill are then switched off in the copy.
		layout.collectStyle(defaults);
		getWorksheetChecked().collectStyle(defaults);
		defaults.font.setEnabled(false);
		defaults.fill.setEnabled(false);
		return defaults;
	}

	@Override
	public CollationSource getCollation() {
		return host.getCollationSource();
	}

	public int computeMaxValue() {
		SheetModel layer = getModel();
		int maxValue = 0;
		int counter = layer.getSeriesCount();
		// Walks the series from the last one down and keeps the largest point count. With no
		// series the result is 0.
		while (--counter >= 0) {
			int value = layer.getPointCount(counter);
			maxValue = Math.max(maxValue, value);
		}
		return maxValue;
	}

	public int maxRows() {
		// The row limit ensureState compares each series' point count against: 4000 with an active
		// sheet, 32000 otherwise.
		return hasActiveSheet()
			? 4000
			: 32000;
	}

	public LayoutModel getLayout()
	{
		return layout;
	}

	public ChartData getChartData()
	{
		return chartData;
	}

	public ChartData getChartDataChecked()
	{
		ensureState();
		return chartData;
	}

	public WorkbookHost getHost()
	{
		return host;
	}

	public ClipRect getPrintArea() {
		return getHost().getPrintArea();
	}

	public Worksheet getWorksheet()
	{
		return worksheet;
	}

	public ColorTable getColorTable()
	{
		return colorTable;
	}

	public LayoutHandle getHandle()
	{
		return findHandle();
	}

	public LayoutHandle findHandle()
	{
		return layoutHandle;
	}

	public LayoutInfo getLayoutInfo() {
		return host.getLayoutInfo();
	}

	public CellView getCellView() {
		return cellView;
	}

	public CellView getCellViewChecked() {
		ensureState();
		return cellView;
	}

	public ClipRect getClipRect()
	{
		return clipRect;
	}

	public boolean hasSheet()
	{
		return sheet != null;
	}

	public void resetAll(boolean persistent)
	{
		// A non-persistent reset to mode 0.
		resetAll(persistent, (short)0);
	}

	public void resetAll(boolean persistent, short mode)
	{
		// Flags are set first so the next ensureState and flush redo their work whatever the reset
		// changes.
		needsRefresh = true;
		sheetChanged = true;
		compact = false;
		legacy = false;
		this.mode = mode;
		options.reset();
		layout.reset(true, false);
		worksheet.resetDefaults();
		chartData.reset();
		cellView.reset(true, true);
		// Only a persistent reset reloads the color table from the collation's palette. Otherwise
		// the current colors stay.
		if (persistent)
			colorTable.load(getCollation().getPalette());
		// resetLayout runs a second, non-full reset on the layout and sets the text size to 15.
		resetLayout();
		clearArrays();
	}

	public void markDirty(boolean notify)
	{
		// 1536 is 0x600. With notify the mask becomes 0xE00, which is 3584. Handlers get onCleared
		// and the host is refreshed.
		int mask = 1536;
		if (notify)
			mask |= 0x800;
		notifyCleared(mask);
	}

	public void markNeedsLayout()
	{
		needsRefresh = true;
		// Uses the same bits as markDirty(true), but notifyLayout skips refreshChildren, so
		// neither handlers nor host are asked to refresh.
		int mask = 3584;
		notifyLayout(mask);
	}

	public void markRefresh()
	{
		sheetChanged = true;
		int mask = 1536;
		notifyCleared(mask);
	}

	public void resetLayout()
	{
		layout.reset(false, false);
		layout.textStyle.setSize(15);
	}

	public void scaleAll(double scaleX, double scaleY)
	{
		Sheet sheet = getSheet();
		// Every record's anchor must be a SeriesOptions, or the cast throws. Records are scaled
		// from the last one down.
		int counter = sheet.getRecordCount();
		while (--counter >= 0)
		{
			SeriesOptions element = (SeriesOptions)sheet.getRecord(counter).getAnchor();
			element.scale(scaleX, scaleY);
		}
	}

	public void commitAll()
	{
		layout.commit();
		cellView.commit();
		chartData.commit();
		worksheet.commit();
	}

	public void setRenderEnabled(boolean enabled)
	{
		renderEnabled = enabled;
	}

	public void setRecalcEnabled(boolean enabled)
	{
		recalcEnabled = enabled;
	}

	public void setLocked(boolean masked)
	{
		// Acts only when the requested state differs from isLocked(). With an active host
		// isLocked() is true, so only an unlock request gets through.
		if (isLocked() != masked)
		{
			worksheet.setLocked(masked);
			chartData.setLocked(masked);
			cellView.lockState.setOn(masked);
			// Notifies without the extra notify bit, unlike the end of applyFlags.
			markDirty(false);
		}
	}

	public void applySnapshot(Snapshot snapshot) throws CellException
	{
		// The snapshot is updated before the layout and worksheet read it.
		snapshot.update();
		layout.applyStyle(snapshot);
		worksheet.applyStyle(snapshot);
		markDirty(false);
	}

	public void setMode(short mode, boolean initialize, boolean lazy)
	{
		// Setting the current mode again does nothing.
		if (this.mode != mode)
		{
			short oldMode = this.mode;
			if (initialize)
			{
				// ensureState runs and needsRelayout is read while the old mode is still set. The
				// recalc happens after the switch, and only if the old state asked for it.
				ensureState();
				boolean reclc = worksheet.needsRelayout();
				this.mode = mode;
				if (reclc)
					worksheet.recalc();
				worksheet.changeMode(oldMode, mode, initialize, lazy);
				needsRefresh = true;
				// setFixed follows the new mode, so modes 6, 7 and 10 fix the worksheet.
				worksheet.setFixed(!isVisibleMode());
				markDirty(true);
			}
			else
			{
				// Without initialize, only the field and the worksheet change: no refresh flag, no
				// setFixed and no notice.
				this.mode = mode;
				worksheet.changeMode(oldMode, mode, initialize, lazy);
			}
		}
	}

	/**
	 * These predicates compare the mode field with fixed values. The composite checks below are
	 * built from them.
	 */
	public final boolean isModeTwo() {
		return mode == 2;
	}

	public final boolean isModeTwoOrThree()
	{
		return isModeTwo() || mode == 3;
	}

	public final boolean isModeFour()
	{
		return mode == 4;
	}

	public final boolean isModeTen()
	{
		return mode == 10;
	}

	public final boolean isModeNine()
	{
		return mode == 9;
	}

	public final boolean isModeZeroOrFour()
	{
		return mode == 0 || mode == 4;
	}

	public final boolean isModeFive()
	{
		return mode == 5;
	}

	public final boolean isModeSeven()
	{
		return mode == 7;
	}

	public final boolean isModeOne()
	{
		return mode == 1;
	}

	public final boolean isModeSix()
	{
		return mode == 6;
	}

	public final boolean isModeEleven()
	{
		return mode == 11;
	}

	public final boolean isModeTwelve()
	{
		return mode == 12;
	}

	public final boolean isModeThirteen()
	{
		return mode == 13;
	}

	public final boolean hasFrozenFirst()
	{
		return worksheet.getAxis(0).isFrozen();
	}

	public Drawable derive(Sheet sheet, CopyInfo info)
	{
		throw new UnsupportedOperationException();
	}

	public void setHost(WorkbookHost host) {
		this.host = host;
	}

	public Config()
	{
		layout = new DefaultLayoutModel(this);
		// One layout object becomes the root text, the primary text, the default layout and the
		// defaults' text at the same time.
		rootText = primaryText = defaultLayout = defaults.text = layout;
		legend = new ContainerCell(this);
		legend.visible = true;
		cellView = new CellView(this);
		chartData = new ChartData(this);
		worksheet = new Worksheet(this);
		colorTable = new ColorTable();
		options = new Options();
		// The default clip size; resetDefaultSize restores the same 13600 by 9300.
		clipRect = new ClipRect(0, 0, 13600, 9300);
		// A new chart has its first axis group: series are added to it before any reset.
		worksheet.ensureSectionCount(1);
	}

	public Config(WorkbookHost host)
	{
		this();
		setHost(host);
	}

	public void resizeTo(int width, int height) {
		// The size is applied only if the host reports itself resizable. Pending flushes run
		// either way.
		updateClip(width, height, host.isResizable());
	}

	public void resetDefaultSize()
	{
		updateClip(13600, 9300, true);
	}

	public boolean isEditableMode() {
		// True for modes 0, 1, 2, 3, 4, 6 and 13.
		return isModeZeroOrFour() || isModeTwoOrThree()
			|| isModeOne() || isModeSix()
			|| isModeThirteen();
	}

	public boolean isNotFixedMode() {
		return isVisibleMode();
	}

	public boolean canPrintSheet() {
		// Needs mode 0 or 4, an unfrozen first axis and a first section with content.
		return isModeZeroOrFour()
			&& !hasFrozenFirst()
			&& !worksheet.getFirstSection().isEmpty();
	}

	public boolean isRecalcMode() {
		// Visible modes other than 4.
		return isVisibleMode() && !isModeFour();
	}

	public final boolean isVisibleMode()
	{
		// False only for modes 6, 7 and 10.
		return !isModeSeven() && !isModeSix() && !isModeTen();
	}

	public final boolean isSpecialMode()
	{
		// Visible modes except 11 and 12.
		return isVisibleMode() && !isSpecialKindMode();
	}

	public final boolean isSpecialKindMode()
	{
		return isModeEleven() || isModeTwelve();
	}

	public boolean isTextEditable() {
		// A frozen first axis or a fixed axis object blocks editing in every mode. Mode 5 defers
		// to the worksheet, and otherwise only modes 1, 2 and 13 allow it.
		if (hasFrozenFirst() || worksheet.getAxis(0).axisObject.isFixed())
			return false;
		if (isModeFive())
			return worksheet.isTextEditable();
		return isModeTwo() || isModeOne() || isModeThirteen();
	}

	public boolean isFixedMode() {
		return !isVisibleMode();
	}

	public boolean isUnboundMode() {
		return isVisibleMode() && !hasActiveSheet();
	}

	public boolean needsRender()
	{
		// Modes 0 to 5 render, but with an active sheet only once the footer area holds a value.
		return (isModeZeroOrFour() || isModeTwoOrThree() || isModeOne() || isModeFive())
			&& (!hasActiveSheet() || worksheet.footerArea.hasValue());
	}

	public boolean isRenderMode()
	{
		return isModeZeroOrFour() || isModeTwoOrThree() || isModeOne() || isModeFive();
	}

	public final boolean isDirtyMode()
	{
		return isModeNine();
	}

	/**
	 * Reads the model only when a refresh is pending and returns the cached state otherwise. The
	 * host must be set. For example, with 3 used series of 100, 5000 and 10 points and an active
	 * sheet, 5000 exceeds 4000 and the result is 2. Without an active sheet the limit is 32000 and
	 * the result is 1.
	 */
	public short ensureState()
	{
		if (needsRefresh)
		{
			SheetModel model = getModel();
			model.refresh();
			// The flag is cleared before the rebuilds below. A call back into ensureState from
			// them returns the cachedMode already set instead of starting again.
			needsRefresh = false;
			int layers = model.getSeriesCount();
			int nonEmpty = 0;
			int index = layers;
			while (--index >= 0)
				if (model.isUsed(index))
					nonEmpty++;
			// With no used series the state is 0. More than 255 series give 2 before any point is
			// counted.
			if (nonEmpty < 1)
				cachedMode = 0;
			else if (layers > 255)
				cachedMode = 2;
			else
			{
				int maxPoints = 0;
				int totalPoints = 0;
				index = layers;
				while (--index >= 0)
				{
					int points = model.getPointCount(index);
					maxPoints = Math.max(maxPoints, points);
					totalPoints += points;
				}
				// Every series is empty. In this branch and in the too-much-data branch no part is
				// rebuilt and the layout handle is left as it was.
				if (maxPoints < 1)
					cachedMode = 0;
				else if (maxPoints > maxRows()
					|| totalPoints > 256000)
				{
					cachedMode = 2;
				}
				else
				{
					// Only the drawable state rebuilds the parts, in the order worksheet, chart
					// data, cell view.
					cachedMode = 1;
					worksheet.rebuild();
					chartData.rebuild();
					cellView.rebuild();

					// An active host keeps one layout handle, created once. An inactive host
					// disposes it and drops it.
					if (host.isActive())
						{if (layoutHandle == null)
						layoutHandle = new LayoutHandle(this);
					}
					else
					{
						if (layoutHandle != null)
						{
							layoutHandle.dispose();
							layoutHandle = null;
						}
					}
				}
			}
		}
		return cachedMode;
	}

	private CopyInfo defaultCopyInfo() {
		return copyInfo(null);
	}

	private CopyInfo copyInfo(CopyInfo info) {
		if (info == null)
			info = new CopyInfo();
		return info;
	}

	// Returns a suitable scratch pad.
	Scratch getScratch()
	{
		if (scratch == null)
			scratch = new Scratch();
		return scratch;
	}

	void flushPending() {
		// With rendering disabled, sheetChanged stays set, so the flush happens on a later call
		// once rendering is enabled.
		if (renderEnabled && sheetChanged)
		{
			layout.flush();
			cellView.flush();
			chartData.flush();
			worksheet.flush();
			sheetChanged = false;
		}
	}

	// Notifies ChangeHandlers and refreshes dependent elements.
	void notifyChanged(int mask)
	{
		// ensureElements returns false when no handlers are registered. Then neither the handlers
		// nor the host hear of the change.
		if (ensureElements(mask)) {
			int count = changeHandlerCount();
			for (int i = 0; i < count; i++)
				getChangeHandler(i).onChange(inputEvent);
			// refreshChildren runs after all handlers have had onChange.
			refreshChildren();
		}
	}

	// Notifies ChangeHandlers and refreshes dependent elements.
	void notifyCleared(int mask)
	{
		if (ensureElements(mask))
		{
			int count = changeHandlerCount();
			for (int i = 0; i < count; i++)
				getChangeHandler(i).onCleared(inputEvent);
			refreshChildren();
		}
	}

	// Notifies ChangeHandlers without refreshing dependent elements.
	void notifyLayout(int mask)
	{
		if (ensureElements(mask))
		{
			int count = changeHandlerCount();
			for (int i = 0; i < count; i++)
				getChangeHandler(i).onLayout(inputEvent);
		}
	}

	void onSheetChanged()
	{
	}

	// Notifies ChangeHandlers and refreshes dependent elements.
	void notifyDirty(int mask)
	{
		if (ensureElements(mask))
		{
			int count = changeHandlerCount();
			for (int i = 0; i < count; i++)
				getChangeHandler(i).onDirty(inputEvent);
			refreshChildren();
		}
	}

	void refreshChildren()
	{
		int count = changeHandlerCount();
		// Handlers refresh before the host. The host must be set.
		for (int i = 0; i < count; i++)
			getChangeHandler(i).refresh();
		host.refresh();
	}

	// Notifies ChangeHandlers and refreshes dependent elements.
	void notifySizeChanged(int mask)
	{
		if (ensureElements(mask))
		{
			int count = changeHandlerCount();
			for (int i = 0; i < count; i++)
				getChangeHandler(i).onSizeChanged(inputEvent);
			refreshChildren();
		}
	}

	// Notifies ChangeHandlers of size change and refreshes dependent elements.
	void notifyResize(int mask, int width, int height)
	{
		if (ensureElements(mask))
		{
			// The size is stored on the shared event before any handler reads it.
			inputEvent.setSize(width, height);
			int count = changeHandlerCount();
			for (int i = 0; i < count; i++)
				getChangeHandler(i).onResize(inputEvent);
			refreshChildren();
		}
	}

	// Notifies ChangeHandlers of a new origin and refreshes dependent elements.
	void notifyScroll(int mask, int origin)
	{
		if (ensureElements(mask))
		{
			// The origin is stored on the shared event before any handler reads it.
			inputEvent.setOrigin(origin);
			int count = changeHandlerCount();
			for (int i = 0; i < count; i++)
				getChangeHandler(i).onScroll(inputEvent);
			refreshChildren();
		}
	}

	// Notifies ChangeHandlers and refreshes dependent elements.
	void notifyRefresh(int mask)
	{
		if (ensureElements(mask))
		{
			int count = changeHandlerCount();
			for (int i = 0; i < count; i++)
				getChangeHandler(i).onRefresh(inputEvent);
			refreshChildren();
		}
	}

	String formatText(int bufferIndex, int typeIndex, String pattern)
	{
		StringTables strings = StringTables.forCollation(getCollation());
		// The type index is first turned into its name from the same string table, then passed as
		// the first argument of the pattern.
		return strings.formatWith(bufferIndex, strings.getName(typeIndex), pattern);
	}

	String formatString(int bufferIndex, String pattern, String string)
	{
		return StringTables.forCollation(getCollation()).formatWith(bufferIndex, pattern, string);
	}

	ValueList getValueBufferA() {
		if (valueBufferA == null)
			valueBufferA = new ValueList();
		// The returned list is emptied on every call, so a second call wipes what the first caller
		// put there.
		valueBufferA.clear();
		return valueBufferA;
	}

	ValueList getValueBufferB() {
		if (valueBufferB == null)
			valueBufferB = new ValueList();
		valueBufferB.clear();
		return valueBufferB;
	}

	NestedArray getPointArray() {
		// These arrays are created once and shared without being emptied here, so each caller must
		// size or clear them itself.
		if (pointArray == null)
			pointArray = new NestedArray(ChartSeries.class);
		return pointArray;
	}

	NestedArray getWidgetArray() {
		if (widgetArray == null)
			widgetArray = new NestedArray(ChartNode.class);
		return widgetArray;
	}

	NestedArray getBlockArray() {
		if (blockArray == null)
			blockArray = new NestedArray(Block.class);
		return blockArray;
	}

	Point2 getPointCache()
	{
		if (pointCache == null)
			pointCache = new Point2();
		return pointCache;
	}

	NestedArray getBorderArray() {
		if (borderArray == null)
			borderArray = new NestedArray(CellBorderInfo.class);
		return borderArray;
	}

	Cell getCellCache(double number) {
		if (cellCache == null)
			cellCache = new Cell();
		cellCache.setNumber(number);
		return cellCache;
	}

	CompiledFormula getCompiledFormula() {
		if (compiledFormula == null) {
			// Compiled on first use from the collation's default text entry 9 and kept. A later
			// change of collation does not recompile it.
			compiledFormula = compileFormula(getFormulaText(), getCollation());
		}
		return compiledFormula;
	}

	String getFormulaText()
	{
		return getCollation().getDefaults().texts[9];
	}

	// Updates point to reflect clipRect.
	void loadPoint(Point2 point) {
		// Shrinks the clip rectangle, reads its size, then grows it back by the same amount, so
		// the rectangle ends unchanged.
		offsetClipNeg();
		point.x = clipRect.width;
		point.y = clipRect.height;
		offsetClipPos();
	}

	Worksheet getWorksheetChecked() {
		ensureState();
		return worksheet;
	}

	ValueList evaluate(Cell cell, CompiledFormula compiledFormula, ValueList buffer) {
		boolean value;
		// A null cell gives an empty buffer. Without a compiled formula the cell evaluates itself;
		// otherwise the formula evaluates it.
		if (cell == null)
			value = false;
		else {
			CollationSource collation = getCollation();
			if (compiledFormula == null)
				value = cell.evaluate(buffer, collation);
			else {
				value = compiledFormula.evaluate(collation, cell, buffer);
			}
		}
		if (!value)
			buffer.clear();
		// A failed evaluation leaves an empty buffer, and at most 255 values are kept. For
		// example, a count of 300 becomes 255.
		buffer.count = Math.min(buffer.count, 255);
		return buffer;
	}

	boolean isTypeFour() {
		// Classifies the collation's format id and tests for class 4.
		int operandClass = FormulaCodec.classify(getCollation().getFormatId());
		return operandClass == 4;
	}

	static CompiledFormula compileFormula(String formula, CollationSource collation) {
		CompiledFormula compiledFormula = new CompiledFormula(0, false);
		compileInto(compiledFormula, collation, formula);
		return compiledFormula;
	}

	static void compileInto(CompiledFormula compiledFormula, CollationSource collation, String formula) {
		StringParser parser = collation.parse(formula);
		if (compiledFormula.compile(collation, parser, null, FormulaCodec.getBase(collation, 1610612736))) {
			// Succeeded.
		}
		// The parser is handed back to the collation after compiling, whatever compile returned.
		collation.release(parser);
	}

	static int roundHalfUp(double value)
	{
		// Truncates toward zero and adds 1 only when the fraction is strictly above 0.5. For
		// example, 2.6 gives 3 and 2.5 gives 2.
		double truncated = (int)value;
		int result = (int)truncated;
		if (value - truncated > 0.5)
			result += 1;
		return result;
	}

	private void updateClip(int width, int height, boolean initialize) {
		if (initialize)
		{
			// The size is set, and sheetChanged raised, only when the flag is set and the size
			// really differs.
			if (width != clipRect.width
				|| height != clipRect.height)
			{
				clipRect.setSize(width, height);
				sheetChanged = true;
			}
		}

		// Runs even when nothing was resized, so earlier pending changes are flushed here too.
		flushPending();
	}

	private boolean ensureElements(int mask)
	{
		// A handler must be registered for any notice to go out. The shared event is created
		// lazily and carries the current mask.
		if (changeHandlerCount() > 0)
		{
			if (inputEvent == null)
				inputEvent = new ChartInputEvent(this);
			inputEvent.setMask(mask);
			return true;
		}
		return false;
	}

	private void offsetClipNeg() {
		int border = 72;
		clipRect.grow(-border, -border);
	}

	private void offsetClipPos() {
		int border = 72;
		clipRect.grow(border, border);
	}

	void resetIfEmpty() {
		// The cell arrays are released only when the worksheet has no columns.
		if (worksheet.getColumnCount() == 0)
			clearArrays();
	}

	void clearArrays() {
		if (cellArrays != null) {
			// Releases all six blocks before dropping the array, so getCellArrays starts over with
			// fresh blocks.
			for (int i = 0; i < 6; i++) {
				cellArrays[i].release();
				cellArrays[i] = null;
			}
			cellArrays = null;
		}
	}

	ArrayBlock[] getCellArrays() {
		if (cellArrays == null) {
			cellArrays = new ArrayBlock[6];
			for (int i = 0; i < 6; i++)
				cellArrays[i] = new ArrayBlock();
		}
		return cellArrays;
	}

	public void flush() throws com.mirafen.collation.ModelException {
	}

	public void applyCell(FormattedCell cell, short flags) throws com.mirafen.collation.ModelException {
	}

	public void exportCell(FormattedCell cell) throws FormatException {
	}

	public DrawingDocument getDocument() {
		return null;
	}

	public Sheet createSheet(Workbook2 activeWorkbook) {
		return new Sheet(this, activeWorkbook);
	}

	public Sheet createStyle(Workbook2 workbook2, int tab, com.mirafen.collation.ReadContext templateState) {
		return new Sheet(this, workbook2, tab, templateState);
	}

	public FillContainer findBlock(Workbook2 activeWorkbook) {
		return new FillContainer(activeWorkbook);
	}

	public Anchor merge(Anchor handle, ShapeMarker marker) {
		// Without a handle a new SeriesOptions is made for the marker. Otherwise the given handle
		// takes the marker. The marker must be an EnabledSeries and the handle a SeriesOptions, or
		// the casts throw.
		if (handle == null)
			return new SeriesOptions((EnabledSeries)marker);
		((SeriesOptions)handle).setMarker((EnabledSeries)marker);
		return handle;
	}

	private long emuToPx(long emu) {
		return (long)(emu * 96.0 / 914400.0 + 0.5);
	}

	private long emuToPxRound(long emu) {
		return emuToPx(emu);
	}

	public void setBounds(Anchor source, Rect rect) {
		clipBounds(source, rect);
	}

	public void clipBounds(Anchor source, Rect rect) {
		// Uses the same 0..4000 scaling, rounding and 72 offset as computeScaledRect, then divides
		// by 20. For example, left 1000 on a width of 8000 gives (8000000 + 2000) / 4000 = 2000,
		// plus 72 gives 2072, divided by 20 gives 103.
		Point2 point = getPointCache();
		loadPoint(point);
		int clipWidth = point.x;
		int clipHeight = point.y;
		SeriesOptions sourceBlock = (SeriesOptions)source;
		rect.left = (72 + (sourceBlock.left * clipWidth + 2000) / 4000) / 20;
		rect.top = (72 + (sourceBlock.top * clipHeight + 2000) / 4000) / 20;
		// Right and bottom scale the anchor's own right and bottom edges, not left plus width.
		rect.right = (72 + (sourceBlock.right * clipWidth + 2000) / 4000) / 20;
		rect.bottom = (72 + (sourceBlock.bottom * clipHeight + 2000) / 4000) / 20;
	}

	public ShapeMarker getFormat(Anchor source) {
		return new EnabledSeries((SeriesOptions)source);
	}

	public void setOrigin(Anchor handle, long x, long y) {
	}

	public void setSize(Anchor handle, long width, long height) {
	}

	public void offsetBounds(Anchor handle, Rect rect) {
	}

	public void setSpan(Anchor handle, Span frame) {
	}

	public void clipSpan(Anchor source, Span target) {
	}

	/**
	 * These drawing callbacks only forward to the host. Update and commit both report
	 * onCellChanged, and validate reports onCellResized.
	 */
	public CellRefreshListener createView(SheetHandle handle) {
		return host.getRefreshListener(handle);
	}

	public void addCell(FormattedCell element) {
		host.registerCell(element);
	}

	public void removeCell(FormattedCell element) {
		host.unregisterCell(element);
	}

	public void moveCell(FormattedCell element) {
		host.onCellMoved(element);
	}

	public void updateCell(FormattedCell element) {
		host.onCellChanged(element);
	}

	public void commitCell(FormattedCell element) {
		host.onCellChanged(element);
	}

	public void discardCell(FormattedCell element) {
		host.onCellCleared(element);
	}

	public void validateCell(FormattedCell element) {
		host.onCellResized(element);
	}

	public void reindex() {
		refreshChildren();
	}

	private String headerText;
	private String footerText;

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String s) {
		headerText = s;
	}

	public String getFooterText() {
		return footerText;
	}

	public void setFooterText(String s) {
		footerText = s;
	}

	private ArrayList pendingList = new ArrayList();


	private com.mirafen.pivot.Worksheet pivotTable;
	public com.mirafen.pivot.Worksheet getPivotTable() {
		return pivotTable;
	}

	public String getPivotName() {
		return pivotName;
	}

	public void setPivotName(String s) {
		pivotName = s;
	}

	private String pivotName;

	private ExternalRef externalRef;

	public ExternalRef getExternalRef() {
		return externalRef;
	}

	public void setExternalRef(ExternalRef ref) {
		externalRef = ref;
	}

	private ArrayList extraList = new ArrayList();
	public ArrayList getExtraList() {
		return extraList;
	}

	private String extraName;
	public void setExtraName(String s) {
		extraName = s;
	}

	public String getExtraName() {
		return extraName;
	}

	public Boolean enabledFlag;

	// ------------------------------------------------------------------------------------------
	// Document-wide parts and settings the elements of the chart ask for.

	/**
	 * Where the text elements take their defaults from.
	 */
	public static class Defaults
	{
		public LayoutModel text;
	}

	/** How the chart sheet is printed: margins, centring, paper and print size. */
	public PrintSetup printSetup = new PrintSetup();
	/** The legend: its place, its text format and its entries. */
	public ContainerCell legend;

	/** The root of the text elements: the chart area. */
	public LayoutModel rootText;
	/** The text element axis titles and labels inherit from. */
	public LayoutModel primaryText;
	/** The element a view falls back on. */
	public LayoutModel defaultLayout;
	public final Defaults defaults = new Defaults();
	/** Collects the label layouts of the series. */
	public Sink sink = new Sink();
	/** Measurements kept between layouts. */
	public java.util.Hashtable cache = new java.util.Hashtable();
	public boolean layoutChanged;
	public boolean modified;

	private Sections sections;
	private Calculator calculator;
	private ChartSettings settings;
	private CellStyle cellStyle;
	private DisplayState displayState;
	private DisplayOptions displayOptions;
	private SelectionState selectionState;
	private SheetContainer sheetContainer;
	private DataRange dataRange;
	private NestedArray sortList;
	private NestedArray entryList;
	private NestedArray itemList;
	private NestedArray seriesList;
	private ArrayBlock[] matrices;
	private int flags;

	/** Copies another chart document into this one, under the given copy. */
	public void copy(Config element, CopyInfo info)
	{
		copyContents(element, info);
	}

	/**
	 * A reference to one of the chart's own texts (the default text of a title that follows the
	 * data) as a constant of the host's formulas; null when the host keeps no formulas.
	 */
	public com.mirafen.biff.CellRef createReference(int id)
	{
		// Returns null without a host. Otherwise the text formatted for id with an empty argument
		// goes into a one-by-one block and the host turns that block into a reference.
		if (host == null)
			return null;
		com.mirafen.collation.ArrayBlock values = new com.mirafen.collation.ArrayBlock();
		values.resize(1, 1);
		values.cells[0][0].setText(StringTables.forCollation(getCollation()).format(id, ""));
		return host.createReference(values);
	}

	/** The number of series typed in by hand rather than taken from cells. */
	public int getManualSeriesCount()
	{
		int count = 0;
		// Counts, from the last column down, each column without a source range.
		for (int i = worksheet.getColumnCount(); i-- > 0; )
		{
			if (!worksheet.getColumn(i).hasRange())
				count++;
		}
		return count;
	}

	public Sections getSections()
	{
		if (sections == null)
			sections = new Sections(this);
		return sections;
	}

	public Calculator getCalculator()
	{
		if (calculator == null)
			calculator = new Calculator();
		return calculator;
	}

	public ChartSettings getSettings()
	{
		if (settings == null)
			settings = new ChartSettings();
		return settings;
	}

	/** The style the view draws the chart area's frame and texts with. */
	public CellStyle getCellStyle()
	{
		if (cellStyle == null)
			cellStyle = new CellStyle(this);
		return cellStyle;
	}

	public DisplayState getDisplayState()
	{
		if (displayState == null)
			displayState = new DisplayState(this);
		return displayState;
	}

	public DisplayOptions getDisplayOptions()
	{
		if (displayOptions == null)
			displayOptions = new DisplayOptions();
		return displayOptions;
	}

	public SelectionState getSelectionState()
	{
		if (selectionState == null)
			selectionState = new SelectionState();
		return selectionState;
	}

	public SheetContainer getSheetContainer()
	{
		if (sheetContainer == null)
			sheetContainer = new SheetContainer(this);
		return sheetContainer;
	}

	public DataRange getDataRange()
	{
		if (dataRange == null)
			dataRange = new DataRange(this);
		return dataRange;
	}

	/** The options of the plot layout. */
	public Options getLayoutOptions()
	{
		return options;
	}

	/** A shared list the percentages of a pie are sorted in. */
	public NestedArray getSortList()
	{
		if (sortList == null)
			sortList = new NestedArray(ChartSeries.class);
		// The shared list is emptied on every call, like obtainSeriesList. obtainEntryList and
		// obtainItemList keep their contents.
		sortList.setSize(0, false);
		return sortList;
	}

	public NestedArray obtainEntryList()
	{
		if (entryList == null)
			entryList = new NestedArray(CellEntry.class);
		return entryList;
	}

	public NestedArray obtainItemList()
	{
		if (itemList == null)
			itemList = new NestedArray(CellBorderInfo.class);
		return itemList;
	}

	public NestedArray obtainSeriesList()
	{
		if (seriesList == null)
			seriesList = new NestedArray(ChartSeries.class);
		seriesList.setSize(0, false);
		return seriesList;
	}

	public NestedArray newBlockList()
	{
		// Each call returns a new list, unlike the shared obtain methods above.
		return new NestedArray(Block.class);
	}

	public NestedArray newColumnList()
	{
		return new NestedArray(CellBorderInfo.class);
	}

	/** A list for the points a trend line is fitted to. */
	public NestedArray createNestedArray()
	{
		return new NestedArray(DataPoint.class);
	}

	/** Three scratch matrices for the trend line fits. */
	public ArrayBlock[] getMatrices()
	{
		if (matrices == null)
			matrices = new ArrayBlock[] {new ArrayBlock(), new ArrayBlock(), new ArrayBlock(), new ArrayBlock()};
		return matrices;
	}

	// ------------------------------------------------------------------------------------------
	// Chart type and what it allows.

	public short getChartType()
	{
		return mode;
	}

	public void setChartType(short type, boolean initialize, boolean lazy)
	{
		setMode(type, initialize, lazy);
	}

	/** The plot layout a view uses: the chart type. */
	public short getLayoutMode()
	{
		return mode;
	}

	/** 0 nothing to draw, 1 drawn, 2 too much data. */
	public short getRenderMode()
	{
		// A view asks before it paints: a chart whose source data changed reads it again.
		if (!needsRefresh && host != null)
		{
			// Only when no refresh is pending and a host is set does the model get asked whether
			// it changed. refresh() then raises needsRefresh, so the ensureState below reads the
			// model again.
			SheetModel model = getModel();
			if (model != null && model.hasChanged())
				refresh();
		}
		return ensureState();
	}

	/** Pies, doughnuts and pie of pie have no axes. */
	public boolean hasAxes()
	{
		return isVisibleMode();
	}

	/** Axis charts are laid out on a grid of axes. */
	public boolean isGridMode()
	{
		return hasAxes();
	}

	/** Bars run sideways. */
	public boolean isAlternateLayout()
	{
		return mode == 4;
	}

	/** Bars are listed from the top. */
	public boolean isOrderMirrored()
	{
		return mode == 4;
	}

	public boolean isMirrored()
	{
		return isOrderMirrored();
	}

	/** Only the first series is shown (pies). */
	public boolean isSingleSeries()
	{
		return mode == 6 || mode == 10;
	}

	/** The legend lists the points rather than the series (pies, doughnuts). */
	public boolean usesPointLegend()
	{
		return !hasAxes();
	}

	public boolean isStacked()
	{
		Block block = worksheet.getCurrentRow();
		return block != null && block.stacked;
	}

	/** The first chart group, whose settings the plot follows. */
	public Block getPlot()
	{
		return worksheet.getCurrentRow();
	}

	public boolean allowsRegrouping()
	{
		return hasAxes() && !worksheet.isChart();
	}

	public boolean allowsTypeChange()
	{
		return hasAxes() && !worksheet.isChart();
	}

	public boolean supportsMultipleSections()
	{
		return allowsRegrouping();
	}

	/** 3-D charts keep their formats per axis group. */
	public boolean usesSectionFormats()
	{
		return worksheet.isChart();
	}

	public boolean supportsExtended()
	{
		try
		{
			// Reports whether the named class can be loaded. Loading it also initialises it.
			Class.forName("com.mirafen.b.a.e");
			return true;
		}
		catch (ClassNotFoundException ex)
		{
			return false;
		}
	}

	public boolean isExtended()
	{
		return worksheet.isActive();
	}

	public boolean isActive()
	{
		return host != null && host.isActive();
	}

	/** The chart is shown in an active, interactive host. */
	public boolean isActiveMode()
	{
		return isActive() && !isPrintOnly();
	}

	public boolean isAllowed()
	{
		return host != null && getModel() != null;
	}

	public boolean isEditable()
	{
		return !isLocked();
	}

	public boolean isEditingAllowed()
	{
		return isEditable() && !isPrintOnly();
	}

	/** The 3-D view can be rotated, raised and put at a distance. */
	public boolean isWidthAdjustable()
	{
		return worksheet.isChart();
	}

	public boolean isHeightAdjustable()
	{
		return worksheet.isChart() && hasAxes();
	}

	public boolean isPaddingAdjustable()
	{
		return worksheet.isChart();
	}

	public boolean isPaintEnabled()
	{
		return renderEnabled;
	}

	public boolean isOverlayEnabled()
	{
		return isEditable() && isActive();
	}

	public boolean isPortrait()
	{
		// A square clip counts as landscape.
		return clipRect.height > clipRect.width;
	}

	public boolean isPrintable()
	{
		return canPrintSheet() || !hasAxes();
	}

	public boolean needsMeasure()
	{
		return needsRefresh || layoutChanged;
	}

	// ------------------------------------------------------------------------------------------
	// Data.

	public int getColumnCount()
	{
		return worksheet.getColumnCount();
	}

	public int getMaxRows()
	{
		return maxRows();
	}

	public int getCategoryCount()
	{
		return chartData.getCategoryCount();
	}

	/** The value cell kept for series a. */
	public Cell getValues(int a)
	{
		return getCellBuffer(a);
	}

	/** Where the values of the first series come from. */
	public com.mirafen.core.ValueRef getDefaultRef()
	{
		SheetModel model = getModel();
		return new com.mirafen.core.ValueRef(0, com.mirafen.core.ValueRef.VALUES, model != null ? model.getReference(0, 1) : null);
	}

	/** The value of a cell as shown with a style. */
	public CellValue computeCell(Cell cell, com.mirafen.collation.CellStyle style, CellValue result)
	{
		if (result == null)
			result = new CellValue();
		result.set(cell, null);
		return result;
	}

	public CollationSource getCollationSource()
	{
		return getCollation();
	}

	/** The collation text formulas of the chart are read with. */
	public CollationSource getTextContext()
	{
		return getCollation();
	}

	public Worksheet getChartSheet()
	{
		return worksheet;
	}

	// ------------------------------------------------------------------------------------------
	// Sizes.

	/** The page setup of the chart: its position in the chart area. */
	public PageSetup getPageSetup()
	{
		return worksheet.getPageSetup();
	}

	/** The area the plot is laid out in, in view units. */
	public ClipRect getPlotArea()
	{
		return clipRect;
	}

	/** The default font size (width and height of the chart area it refers to). */
	public com.mirafen.textlayout.Size getDefaultFontSize()
	{
		return new com.mirafen.textlayout.Size(clipRect.width, clipRect.height);
	}

	/** Scales a size by the zoom of the chart. */
	public void applyZoom(com.mirafen.textlayout.Size size)
	{
		// A zoom of 0 or below counts as 100. For example, width 75 at zoom 150 becomes 75 * 150 /
		// 100 = 112 by integer division.
		int zoom = worksheet.getZoom() > 0 ? worksheet.getZoom() : 100;
		size.width = size.width * zoom / 100;
		size.height = size.height * zoom / 100;
	}

	/** Fonts with a fixed reference size are measured again. */
	public void refreshFonts()
	{
		layoutChanged = true;
		markDirty(false);
	}

	/** The rectangle of an element's position in the plot area. */
	public void computeBounds(PageSetup position, Rect result)
	{
		ClipRect area = getPlotArea();
		// Positions run from 0 to 4000 and are truncated, with no rounding or offset. For example,
		// left 1000 and width 2000 on an area 8000 wide give left 2000 and right 6000.
		result.left = position.left * area.width / 4000;
		result.top = position.top * area.height / 4000;
		result.right = (position.left + position.width) * area.width / 4000;
		result.bottom = (position.top + position.height) * area.height / 4000;
	}

	/** A margin given in percent of a step, as a number of steps. */
	public static double toStepCount(double margin)
	{
		// For example, 150 gives 2, 100 gives 1, and 0 or a negative margin gives 0.
		return margin <= 0 ? 0 : Math.ceil(margin / 100.0);
	}

	/** Makes target show values like format does. */
	public static void applyNumberFormat(NumberFormat target, CollationSource book, NumberFormat format)
	{
		// A null format leaves target unchanged.
		if (format != null)
			target.copy(format, null);
	}

	/** Scales the drawing objects of the chart with the chart. */
	public void scale(double scaleX, double scaleY)
	{
		scaleAll(scaleX, scaleY);
	}

	// ------------------------------------------------------------------------------------------
	// Strings.

	public String format(int id, String arg1, String arg2)
	{
		return StringTables.forCollation(getCollation()).formatWith(id, arg1, arg2);
	}

	public String formatWithKey(int id, int key, String arg)
	{
		StringTables table = StringTables.forCollation(getCollation());
		return table.formatWith(id, table.getName(key), arg);
	}

	// ------------------------------------------------------------------------------------------
	// Flags, views and notices.

	/** Applies option flags; the flags of a refused change are kept as they were. */
	public void setFlags(int flags)
	{
		try
		{
			// this.flags is stored only when applyFlags succeeds. Because its explicit throws come
			// before any change, a refused word also leaves the chart untouched.
			applyFlags(flags);
			this.flags = flags;
		}
		catch (CellException ex)
		{
		}
	}

	public short getFlags()
	{
		// Only the low 16 bits come back. For example, stored flags 0x2000105 read as 0x105.
		return (short) flags;
	}

	public SpreadsheetView getView(int i)
	{
		return (SpreadsheetView) getViewAt(i);
	}

	/** The listeners the views report a change of the selection to. */
	public SelectionListener getViewListener(int i)
	{
		return getSelectionListener(i);
	}

	public int getViewListenerCount()
	{
		return selectionListenerCount();
	}

	/** Every view paints again. */
	public void refreshView()
	{
		// Views are walked from the last one down.
		for (int i = getViewCount(); i-- > 0;)
			getView(i).repaint();
	}

	/** Reads the data again and lays out and paints the chart. */
	public void refresh()
	{
		// Sets needsRefresh, flushes the chart data, notifies handlers with mask 1536 through
		// markRefresh, then repaints every view.
		needsRefresh = true;
		chartData.flush();
		// markRefresh also raises sheetChanged, so the next flushPending flushes all parts.
		markRefresh();
		refreshView();
	}

	/** The parts named by mask are laid out again. */
	public void invalidate(int mask)
	{
		layoutChanged = true;
		// Handlers get onCleared with the given mask, and the host is refreshed after them.
		notifyCleared(mask);
	}

	/** Tells the change handlers of a change of the parts in mask. */
	public void notifyChange(int mask, int what)
	{
		modified = true;
		// The two masks are merged into one notice. For example, 0x200 and 0x400 give 0x600.
		notifyChanged(mask | what);
	}

	@Override
	public void markChanged()
	{
		// The superclass runs first, then both local change flags are raised.
		super.markChanged();
		modified = true;
		sheetChanged = true;
	}

	/** The parts of the chart as its first view shows them: the groups of its plot. */
	int getElementCount()
	{
		// Counts the groups of the first view's layout engine, or 0 when there is no view.
		Layout plot = firstPlot();
		return plot != null ? plot.getGroupCount() : 0;
	}

	ChartElement getElementAt(int index)
	{
		Layout plot = firstPlot();
		return plot != null ? plot.getGroup(index) : null;
	}

	private Layout firstPlot()
	{
		return getViewCount() > 0 ? getView(0).getLayout().getLayoutEngine() : null;
	}

	/** A cell holding the number. */
	public Cell createCell(double value)
	{
		return new Cell(value);
	}

	/** The series a description of the chart starts from: the first row shown. */
	public int getDefaultIndex()
	{
		// A negative first row index becomes 0. For example, -1 gives 0.
		return Math.max(0, worksheet.getFirstRowIndex());
	}

	/** The categories are plotted in reverse order. */
	public boolean isReversed()
	{
		return isOrderMirrored();
	}

	/** The size of the view the chart is shown in, in logical units. */
	private int viewWidth, viewHeight;

	public void setViewSize(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	public int getViewWidth()
	{
		return viewWidth;
	}

	public int getViewHeight()
	{
		return viewHeight;
	}

	/** The chart prints on pages of its own. */
	public boolean isPaged()
	{
		return worksheet.getPageSetup().enabled;
	}

	private com.mirafen.textlayout.LayoutSettings layoutSettings;

	/** The layout settings of the drawing objects on the chart. */
	public com.mirafen.textlayout.LayoutSettings getFormat()
	{
		if (layoutSettings == null)
			layoutSettings = new com.mirafen.textlayout.LayoutSettings();
		return layoutSettings;
	}

	/** Reads the data again and tells the handlers of a change of the parts in mask. */
	public void refresh(int mask)
	{
		// Like refresh(), but the notice carries the caller's mask and goes out through
		// invalidate, and no view is repainted.
		needsRefresh = true;
		chartData.flush();
		invalidate(mask);
	}

	/** The collation texts and numbers of the drawing objects are read with. */
	public CollationSource getStyle()
	{
		return getCollation();
	}

	// ---------------------------------------------------------------- as an element of a drawing

	public com.mirafen.textlayout.ColorPalette getPalette()
	{
		return getSheetContainer().fontTable();
	}

	public boolean isCopied(CopyInfo info)
	{
		// A null info means no copy: false here and null from getCopy.
		return info != null && info.getCopy(this) != null;
	}

	public Object getCopy(CopyInfo info)
	{
		return info != null ? info.getCopy(this) : null;
	}

	public void dispose()
	{
		// Views are destroyed from the last one down.
		for (int i = getViewCount(); i-- > 0;)
			getView(i).destroy();
	}

	public boolean hasCopy(CopyInfo info)
	{
		return isCopied(info);
	}

	/** Records copy as the copy of this chart document under info. */
	public void addCopy(com.mirafen.collation.Copyable copy, CopyInfo info)
	{
		// info must not be null, and the pair is recorded so getCopy later finds the copy.
		info.register(this, copy);
	}

	/** A drawing object of the chart is locked: the host is told it changed. */
	public void lockCell(FormattedCell cell)
	{
		host.onCellChanged(cell);
	}
}
