package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.ActiveTarget;
import com.mirafen.biff.CellEditor;
import com.mirafen.biff.CellRecord;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.EditorCellState;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.RangeIterator;
import com.mirafen.biff.RangeSet;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.SheetRegionBase;
import com.mirafen.biff.Workbook;
import com.mirafen.biff.pivot.text.Messages;
import com.mirafen.collation.CellArray;
import com.mirafen.pivot.CellValue;
import com.mirafen.collation.CollationException;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.ModelHolder;
import com.mirafen.collation.SheetBase;
import com.mirafen.collation.SheetLike;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TypedList;

/**
 * A pivot sheet placed on a sheet canvas.
 * It is made of four content areas: primary rows, secondary rows,
 * frame (page field) cells and condition cells, each kept by its own
 * CellHandler, plus a set of view options.
 */
public class Worksheet
		extends SheetBase
		implements
		SheetModel.Listener,
		ViewSettings.ViewHost,
		SheetCallbacks,
		SheetLike,
		CollationSource.Pending
{
	/**
	 * Axis 1 is the primary rows and axis 2 the secondary rows, matching the indexes getHandler
	 * accepts.
	 */
	public void setPrimaryAxisActive(boolean primary)
	{
		setActiveAxis( primary ? (short) 1 : (short) 2 );
	}

	public void setShowHeadersOption(boolean arg)
	{
		setShowHeaders( arg );
	}

	public void setShowGrandTotalsOption(boolean arg)
	{
		setShowGrandTotals( arg );
	}

	public void setShowEmptyOption(boolean arg)
	{
		setShowEmpty( arg );
	}

	public void setSubtotalHiddenOption(boolean arg)
	{
		setSubtotalHidden( arg );
	}

	public void setDisplayErrors(boolean arg)
	{
	}

	public void setDisplayNulls(boolean arg)
	{
	}

	public void setRowGrand(boolean arg)
	{
		this.rowGrand = arg;
	}

	public void setEnableWizard(boolean arg)
	{
	}

	public void setEnableFieldDialog(boolean arg)
	{
	}

	public void setColumnGrand(boolean arg)
	{
		columnGrand = arg;
	}

	public void setPreserveFormattingOption(boolean arg)
	{
		setPreserveFormatting( arg );
	}

	public void setSmallGrid(boolean arg)
	{
	}

	public void setFormattedOption(boolean arg)
	{
		setFormatted( arg );
	}

	public void setPageFieldsAcrossOption(boolean arg)
	{
		setPageFieldsAcross( arg );
	}

	public void setPrintTitlesOption(boolean arg)
	{
		setPrintTitles( arg );
	}

	public void setLockedOption(boolean arg)
	{
		setLocked( arg );
	}

	public void setVisibleOption(boolean arg)
	{
		setVisible( arg );
	}

	public void setInsertBlankRows(boolean arg)
	{
		getViewState().setBlankRowsInserted( arg );
	}

	public void setShowTotals(boolean arg)
	{
		getViewState().setTotalsVisible( arg );
	}

	public void setSuppressEventsOption(boolean arg)
	{
		setSuppressEvents( arg );
	}

	public void setSaveData(boolean arg)
	{
	}

	public void setIndent(int arg)
	{
	}

	public void setManualUpdate(boolean arg)
	{
	}

	public void setVisualTotals(boolean arg)
	{
	}

	public void setFieldHeaders(boolean arg)
	{
		fieldHeaders = arg;
	}

	public void setRepeatItems(boolean arg)
	{
	}

	public void setInnerDetail(boolean arg)
	{
	}

	public void setShowPageMultipleLabels(boolean arg)
	{
	}

	public void setFieldListSortAscending(boolean arg)
	{
	}

	public void setShowDrillIndicators(boolean arg)
	{
	}

	public void setShowErrors(boolean arg)
	{
		this.showErrors = arg;
	}

	public void setDisplayContextTooltips(boolean arg)
	{
	}

	public void setPrintDrillIndicators(boolean arg)
	{
	}

	public void setAllowMultipleFilters(boolean arg)
	{
	}

	public void setCompactIndent(boolean arg)
	{
	}

	public void setActiveIndexOption(int arg)
	{
		setActiveIndex( arg );
	}

	public void setLabelsEnabledOption(boolean arg)
	{
		setLabelsEnabled( arg );
	}

	public void setPageFieldsLockedOption(boolean arg)
	{
		setPageFieldsLocked( arg );
	}

	public void setColumnLabelsLockedOption(boolean arg)
	{
		setColumnLabelsLocked( arg );
	}

	public void setTotalsLockedOption(boolean arg)
	{
		setTotalsLocked( arg );
	}

	public void setDataLockedOption(boolean arg)
	{
		setDataLocked( arg );
	}

	/**
	 * This writes the same flag as setDataLockedOption, so the two options cannot differ.
	 */
	public void setDataEditLockedOption(boolean arg)
	{
		setDataLocked( arg );
	}

	public void setRootName(String name)
	{
		getRootEntry().setName( new StringSink( name ) );
	}

	public void checkName(String name)
	{
		if( name == null )
		{
			throw new AssertionError();
		}
	}

	public void setTopCaption(String text)
	{
		setPendingTopText( text );
	}

	public void setLeftCaption(String text)
	{
		setPendingLeftText( text );
	}

	public void setRowCaptionText(String text)
	{
		setRowCaption( new StringSink( text ) );
	}

	public void setColumnCaptionText(String text)
	{
		setColumnCaption( new StringSink( text ) );
	}

	public void setDataCaptionText(String text)
	{
		setDataCaption( new StringSink( text ) );
	}

	public void setLabelText(String text)
	{
		setPendingLabel( new StringSink( text ) );
	}

	public void setMaxLevel(int level)
	{
		this.maxLevel = level;
	}

	public int getMaxLevel()
	{
		return maxLevel;
	}

	public void setPageFieldStyle(int arg)
	{
	}

	public void setTableStyle(int arg)
	{
	}

	public void setRefreshInterval(int arg)
	{
	}

	public void setTag(String arg)
	{
	}

	public void setErrorString(String arg)
	{
	}

	public void setLocation(Range range)
	{
		setBounds( range );
	}

	/**
	 * The offset counts from the top of the bounds, so offset 2 with the top at row 5 puts the
	 * header at row 7.
	 */
	public void setHeaderOffset(int offset)
	{
		setHeaderRow( getBounds().getTop2() + offset );
	}

	public void setPendingRowCountOption(int count)
	{
		storePendingRowCount( count );
	}

	private void storePendingRowCount(int count)
	{
		pendingRowCount = count;
	}

	public void setPendingColCountOption(int count)
	{
		storePendingColCount( count );
	}

	private void storePendingColCount(int count)
	{
		pendingColCount = count;
	}

	public FormulaChain appendFrameCell()
	{
		// The new frame cell takes the model column at the current frame cell count, so frame
		// cells are appended in model column order.
		return addSimpleFrameCell( getModel().getColumn( getFrameCellCount() ) );
	}

	/**
	 * Registers with the canvas and queues a layout reapply first. The frame indexes are then
	 * renumbered before each frame cell is prepared and the spill rows are restored.
	 */
	void attach()
	{
		getCanvas().addListener( this );
		markDirty( 1 );
		getModel().commit();
		resetFrameIndexes();

		for( int i = 0; i < getFrameCellCount(); i++ )
		{
			getFrameCell( i ).prepare();
		}

		getPrimaryRows().restore();
		getSecondaryRows().restore();
	}

	public boolean isPrimaryActive()
	{
		return getActiveHandler() == getPrimaryRows();
	}

	public int getActiveIndexOption()
	{
		return getActiveIndex();
	}

	/**
	 * Only a formatted, non-editable view yields a code. Style id 5 gives 0x1005, and every other
	 * case gives -1.
	 */
	public int getStyleCode()
	{
		return ( isFormatted() && !getViewState().isEditable() )
				? getViewState().getStyleId() | 0x1000 : -1;
	}

	public boolean isLabelsEnabledOption()
	{
		return isLabelsEnabled();
	}

	public boolean isPageFieldsLockedOption()
	{
		return isPageFieldsLocked();
	}

	public boolean isColumnLabelsLockedOption()
	{
		return isColumnLabelsLocked();
	}

	public boolean isTotalsLockedOption()
	{
		return isTotalsLocked();
	}

	public boolean isDataLockedOption()
	{
		return isDataLocked();
	}

	public boolean isDataEditLockedOption()
	{
		return isDataLocked();
	}

	public String getRootName()
	{
		return getRootEntry().getName().toString();
	}

	public String getTag()
	{
		return null;
	}

	public String getTopCaption()
	{
		StringSink text = getPendingTop();
		return (text != null) ? text.toString() : null;
	}

	public boolean isShowHeadersOption()
	{
		return isShowHeaders();
	}

	public boolean isShowGrandTotalsOption()
	{
		return isShowGrandTotals();
	}

	public String getRowCaptionText()
	{
		StringSink text = getRowCaption();
		return (text != null) ? text.toString() : null;
	}

	public String getColumnCaptionText()
	{
		StringSink text = getColumnCaption();
		return (text != null) ? text.toString() : null;
	}

	public String getDataCaptionText()
	{
		StringSink text = getDataCaption();
		return (text != null) ? text.toString() : null;
	}

	public String getLabelText()
	{
		StringSink text = getPendingLabel();
		return (text != null) ? text.toString() : null;
	}

	int getModelSourceType()
	{
		return getModel().getSourceType();
	}

	public boolean isShowEmptyOption()
	{
		return isShowEmpty();
	}

	public boolean isEnableWizard()
	{
		return true;
	}

	public boolean isEnableFieldDialog()
	{
		return true;
	}

	public boolean isRowGrand()
	{
		return rowGrand;
	}

	public boolean isSmallGrid()
	{
		return false;
	}

	public boolean isSaveData()
	{
		return false;
	}

	public boolean isColumnGrand()
	{
		return columnGrand;
	}

	public boolean isPreserveFormattingOption()
	{
		return isPreserveFormatting();
	}

	public boolean isEnableDrilldown()
	{
		return true;
	}

	public boolean isFormattedOption()
	{
		return isFormatted();
	}

	public boolean isPageFieldsAcrossOption()
	{
		return isPageFieldsAcross();
	}

	public boolean isPrintTitlesOption()
	{
		return isPrintTitles();
	}

	public boolean isLockedOption()
	{
		return isLocked();
	}

	public boolean isVisibleOption()
	{
		return isVisible();
	}

	public boolean isInsertBlankRows()
	{
		return getViewState().areBlankRowsInserted();
	}

	public boolean isShowTotals()
	{
		return getViewState().areTotalsVisible();
	}

	public boolean isSuppressEventsOption()
	{
		return isSuppressEvents();
	}

	public boolean isDisplayErrors()
	{
		return true;
	}

	public int getRefreshCount()
	{
		return getModel().getRefreshCount();
	}

	public int getIndent()
	{
		return 0;
	}

	public boolean isManualUpdate()
	{
		return false;
	}

	public boolean isVisualTotals()
	{
		return false;
	}

	public boolean isFieldHeaders()
	{
		return fieldHeaders;
	}

	public boolean isRepeatItems()
	{
		return false;
	}

	public boolean isInnerDetail()
	{
		return false;
	}

	public boolean isShowPageMultipleLabels()
	{
		return false;
	}

	public boolean isFieldListSortAscending()
	{
		return false;
	}

	public boolean isShowDrillIndicators()
	{
		return false;
	}

	public boolean isShowErrors()
	{
		return showErrors;
	}

	public boolean isDisplayContextTooltips()
	{
		return true;
	}

	public boolean isPrintDrillIndicators()
	{
		return true;
	}

	public int getPageFieldStyle()
	{
		return 0;
	}

	public String getErrorString()
	{
		return null;
	}

	public String getNullString()
	{
		return null;
	}

	public boolean isAllowMultipleFilters()
	{
		return false;
	}

	public boolean isDisplayNulls()
	{
		return true;
	}

	public Range getLocation()
	{
		return getBounds();
	}

	public int getPendingRowCountOption()
	{
		return getPendingRowCount();
	}

	public int getPendingColCountOption()
	{
		return getPendingColCount();
	}

	/**
	 * Creates a Worksheet for the given workbook and canvas.
	 *
	 * @param b the workbook
	 * @param d the canvas
	 * @param m the model, may be null
	 */
	protected Worksheet( Workbook b, Sheet2 d, SheetModel m )
	{
		this.book = b;
		this.canvas = d;

		// The condition table's root entry is added to sheetBase before any frame cell. Frame cell
		// i therefore always sits at sheetBase index i + 1, and index 0 holds the root entry.
		modelHolder.set( m );
		sheetBase = new ChainNode.Builder();
		primaryRows = new SpillRange( this, true );
		secondaryRows = new SpillRange( this, false );
		frameRows = new PivotTable( this );
		cellRules = new RangeSelection( this );
		sheetBase.add( (Object) cellRules.new SelectionView( this ) );

		eventSink = new EventSink( this );
		bounds = new Range();

		headerRow = 0;
		dataRow = 0;
		dataColumn = 0;
		activeAxis = 1;
		activeIndex = -1;

		locked = true;
		visible = true;
		formatted = true;
		rowLabelsLocked = false;
		columnLabelsLocked = false;
		dataLocked = false;
		pageFieldsLocked = false;
		totalsLocked = false;
		labelsEnabled = true;
		showEmpty = true;

		pageFieldsAcross = false;
		mergeLabels = true;
		repeatLabels = false;
		pageFieldWrap = 0;
		autoFormat = true;
		preserveFormatting = true;

		subtotalHidden = true;
		expandable = true;
		suppressEvents = false;
		showHeaders = false;
		showGrandTotals = true;
		printTitles = false;

		usedRange = new Range();
		// Starts with bit 2 pending, so the first applyPending redoes the layout.
		pendingFlags = 2;
		title = new StringSink();
		viewState = new ViewState( this );
		formatView = new FormatView( d );
		valueView = new ValueView( d );
		scratchText = new StringSink();
		scratchRange = new Range();
		ruleRanges = new RangeSet( getCanvas() );
		layoutRegion = new Region();
		conditions = new RuleList();

		summaryLabel = null;
		defaultSheetName = null;
		defaultHeader = null;
		defaultFooter = null;
		xAxisLabel = null;
		yAxisLabel = null;
		zAxisLabel = null;
		headerTexts = null;

		labelTexts = null;
		unusedText = null;
		defaultText = null;

		// The base title is read from the message resources of the workbook's collation source.
		baseTitle = new StringSink(
				Messages.of( getSource() )
						.getString( 1073741826 ) );

		// Done last, once every field the workbook might reach through this sheet has been set.
		this.book.changeStamp.touch();
	}

	/**
	 * Creates a Worksheet for the given workbook and canvas.
	 *
	 * @param b the workbook
	 * @param d the canvas
	 */
	public Worksheet( Workbook b, Sheet2 d )
	{
		this( b, d, null );
	}

	/**
	 * Creates an empty Worksheet for a copy. The source's workbook and
	 * canvas are kept unless the copy context replaces them or is detached.
	 */
	@Override
	public CellArray createInstance( CopyInfo u )
	{
		// A detached copy always takes the target workbook and canvas, even when the context does
		// not replace them.
		CopyContext j = (CopyContext) u;

		Workbook b = ( !j.replacesBook() && !j.isDetached() ) ? book
				: j.getTargetBook();
		Sheet2 d = ( !j.replacesSheet() && !j.isDetached() ) ? canvas
				: j.getTargetSheet();

		return new Worksheet( b, d );
	}

	/**
	 * Copies the specified Sheet to this one.
	 *
	 * @param s CopyableValue
	 * @param u CopyInfo
	 */
	@Override
	public void copyFrom(CopyableValue s, CopyInfo u)
	{
		Worksheet a = (Worksheet) s;
		CopyContext j = (CopyContext) u;

		modelHolder.copy( a.modelHolder, u );
		viewState.copy( a.viewState, u );
		bounds.copy( a.bounds, u );
		formatView.copy( a.formatView, u );
		valueView.copy( a.valueView, u );
		sheetBase.copy( a.sheetBase, u );
		cellRules.copy( a.cellRules, u );

		primaryRows.copy( a.primaryRows, u );
		secondaryRows.copy( a.secondaryRows, u );
		frameRows.copy( a.frameRows, u );
		layoutRegion.clear();
		layoutRegion.addAllDefault( a.layoutRegion );
		conditions = (RuleList) a.conditions.clone( u );

		headerRow = a.headerRow;
		dataRow = a.dataRow;
		dataColumn = a.dataColumn;
		activeAxis = a.activeAxis;
		activeIndex = a.activeIndex;
		title.assign( a.title );

		// A copy placed on a canvas gets a title that is unique there. A detached copy keeps the
		// source's title.
		if( !u.isDetached() )
		{
			title = getCanvas().uniqueTitle( title );
		}

		locked = a.locked;
		visible = a.visible;
		formatted = a.formatted;
		rowLabelsLocked = a.rowLabelsLocked;

		columnLabelsLocked = a.columnLabelsLocked;
		dataLocked = a.dataLocked;
		pageFieldsLocked = a.pageFieldsLocked;
		totalsLocked = a.totalsLocked;
		labelsEnabled = a.labelsEnabled;
		showEmpty = a.showEmpty;

		pendingRowCount = a.pendingRowCount;
		pendingColCount = a.pendingColCount;
		// Captions are copied into new sinks rather than shared, so editing the copy's text leaves
		// the source's text unchanged.
		pendingTop = (a.pendingTop != null) ? new StringSink(a.pendingTop) : null;
		pendingLeft = (a.pendingLeft != null) ? new StringSink(a.pendingLeft) : null;
		pendingLabel = (a.pendingLabel != null) ? new StringSink(a.pendingLabel) : null;

		rowCaption = (a.rowCaption != null) ? new StringSink(a.rowCaption) : null;
		columnCaption = (a.columnCaption != null) ? new StringSink(a.columnCaption) : null;
		dataCaption = (a.dataCaption != null) ? new StringSink(a.dataCaption) : null;
		pageFieldsAcross = a.pageFieldsAcross;
		mergeLabels = a.mergeLabels;

		repeatLabels = a.repeatLabels;
		pageFieldWrap = a.pageFieldWrap;
		autoFormat = a.autoFormat;
		preserveFormatting = a.preserveFormatting;
		subtotalHidden = a.subtotalHidden;

		expandable = a.expandable;
		suppressEvents = a.suppressEvents;
		showHeaders = a.showHeaders;
		showGrandTotals = a.showGrandTotals;
		printTitles = a.printTitles;

		maxLevel = a.maxLevel;
		columnGrand = a.columnGrand;
		rowGrand = a.rowGrand;
		fieldHeaders = a.fieldHeaders;
		showErrors = a.showErrors;

		// The base class copy runs after every local field is set.
		super.copyFrom( s, u );

		// A shared copy takes the source off the collation queue; any other copy queues its own
		// layout redo.
		if( u.isSharedCopy() )
		{
			getSource().dequeue( a );
		}
		else
		{
			markDirty( 2 );
		}
	}

	/**
	 * Removes this sheet from the canvas.
	 */
	public void detach(boolean clearArea)
	{
		// The content areas release their cells before dispose and before the views leave the
		// canvas. Errors are swallowed so that detaching always finishes.
		try
		{
			getPrimaryRows().release();
			getSecondaryRows().release();
			getFrameRows().releaseAll();

			dispose();
			formatView.clearRange(canvas, true);

			getController().invalidate();

			// Clear mode 7 is the same mode clearArea uses for the view's rectangle.
			if( clearArea )
			{
				canvas.clearCells( formatView.getTop2(), formatView.getLeft(), formatView.getBottom(),
						formatView.getRight(), (short) 7 );
			}

			canvas.repaint( false, true );
		}
		catch(CellException ex)
		{
			;
		}
		finally
		{
			canvas.removeListener( this );
			getSource().dequeue( this );
		}
	}

	/**
	 * Reloads and recalculates the pivot sheet.
	 */
	public void reload()
			throws CellException
	{
		// The root entry and every frame cell reload their formulas before the calculator is
		// reset. applyPending then recalculates with the fresh formulas.
		getRootEntry().reloadFormula();
		int anotherCounter = getFrameCellCount();

		for (int j = 0; j < anotherCounter; j++)
		{
			getFrameCell( j ).reloadFormula();
		}

		getModel().getCalculator().reset();
		applyPending();
		refreshCanvas();
	}

	/**
	 *  Disposes the model holder and the node list.
	 */
	@Override
	protected void disposeFields()
	{
		modelHolder.dispose();
		sheetBase.dispose();
	}

	// -------------------------------------------------------------------------
	// Mechanism for cascading or refreshing the pivot sheet.
	// -------------------------------------------------------------------------

	protected void refreshCanvas()
	{
		formatView.setRange( canvas, false );
	}

	protected void markDirty( int iaAction )
	{
		// Flags accumulate until applyPending runs. Each call also queues the sheet on the
		// collation source.
		pendingFlags |= iaAction;
		getSource().enqueue( this );
	}

	protected void markAllDirty()
	{
		// 65535 is the value applyPending treats as a full recalculation.
		markDirty( 65535 );
	}

	protected void updateAll()
			throws CellException
	{
		// Sets the flags directly without queueing, then applies them at once.
		pendingFlags = 65535;
		applyPending();
	}

	/**
	 * Runs the work recorded in the pending flags: 65535 recalculates
	 * everything, bit 2 redoes the layout, bit 1 reapplies the layout.
	 */
	public void applyPending()
			throws CellException
	{
		// Only one kind of work runs per call, the most complete one set. A full recalculation
		// also lays out, and a layout redo also reapplies the layout.
		if( pendingFlags == 0 )
		{
			return;
		}

		// A full recalculation is chosen only when every bit is set. A partial set such as 3 goes
		// to the layout branch instead.
		if( pendingFlags == 65535 )
		{
			recalculate();
		}
		else if( (pendingFlags & 2) != 0 )
		{
			layout( false );
		}
		else if( (pendingFlags & 1) != 0 )
		{
			applyLayout( false );
		}

		pendingFlags = 0;
	}

	void setDirtyFlag()
	{
		dirtyFlag = true;
	}

	void flushIfDirty()
	{
		if(dirtyFlag)
		{
			flushDirty();
		}
	}

	private void flushDirty()
	{
		conditions.finishAll();
		dirtyFlag = false;
	}

	// -------------------------------------------------------------------------
	//  Access to the Canvas and Workbook that this worksheet wraps.
	// -------------------------------------------------------------------------

	/**
	 * Returns the canvas.
	 *
	 * @return the canvas
	 */
	public final Sheet2 getCanvas()
	{
		return this.canvas;
	}

	/**
	 * Returns the workbook of the sheet.
	 */
	public Workbook getBook()
	{
		return book;
	}

	protected CollationSource getSource()
	{
		return book.getCollationSource();
	}

	protected SheetController getController()
	{
		return book.getController();
	}

	// -------------------------------------------------------------------------
	//  Local properties of the Worksheet.
	// -------------------------------------------------------------------------

	protected final boolean isLocked()
	{
		return locked;
	}

	protected final boolean isVisible()
	{
		return visible;
	}

	protected final boolean isFormatted()
	{
		return formatted;
	}

	protected final boolean isRowLabelsLocked()
	{
		return rowLabelsLocked;
	}

	protected final boolean isColumnLabelsLocked()
	{
		return columnLabelsLocked;
	}

	protected final boolean isDataLocked()
	{
		return dataLocked;
	}

	protected final boolean isPageFieldsLocked()
	{
		return pageFieldsLocked;
	}

	protected final boolean isTotalsLocked()
	{
		return totalsLocked;
	}

	protected final boolean isLabelsEnabled()
	{
		return labelsEnabled;
	}

	protected final boolean isShowEmpty()
	{
		return showEmpty;
	}

	protected final void setLocked(boolean b)
	{
		locked = b;
	}

	protected final void setVisible(boolean b)
	{
		visible = b;
	}

	protected final void setFormatted(boolean b)
	{
		formatted = b;

		// Turning formatting off resets the view state. Turning it back on restores nothing.
		if( !formatted )
		{
			viewState.reset();
		}
	}

	protected final void setRowLabelsLocked(boolean b)
	{
		rowLabelsLocked = b;
	}

	protected final void setColumnLabelsLocked(boolean b)
	{
		columnLabelsLocked = b;
	}

	protected final void setDataLocked(boolean b)
	{
		dataLocked = b;
	}

	protected final void setPageFieldsLocked(boolean b)
	{
		pageFieldsLocked = b;
	}

	protected final void setTotalsLocked(boolean b)
	{
		totalsLocked = b;
	}

	protected final void setLabelsEnabled(boolean b)
	{
		labelsEnabled = b;
	}

	protected final void setShowEmpty(boolean b)
	{
		showEmpty = b;
	}

	protected final boolean isPageFieldsAcross()
	{
		return pageFieldsAcross;
	}

	protected final boolean isMergeLabels()
	{
		return mergeLabels;
	}

	protected final boolean isRepeatLabels()
	{
		return repeatLabels;
	}

	protected final int getPageFieldWrap()
	{
		return pageFieldWrap;
	}

	protected final void setPageFieldsAcross(boolean b)
	{
		pageFieldsAcross = b;
	}

	protected final void setMergeLabels(boolean b)
	{
		mergeLabels = b;
	}

	protected final void setRepeatLabels(boolean b)
	{
		repeatLabels = b;
	}

	protected final void setPageFieldWrap(int i)
	{
		pageFieldWrap = i;
	}

	protected final boolean isAutoFormat()
	{
		return autoFormat;
	}

	protected final boolean isPreserveFormatting()
	{
		return preserveFormatting;
	}

	protected final boolean isSubtotalHidden()
	{
		return subtotalHidden;
	}

	protected final boolean isExpandable()
	{
		return expandable;
	}

	protected final boolean isSuppressEvents()
	{
		return suppressEvents;
	}

	protected final boolean isShowHeaders()
	{
		return showHeaders;
	}

	protected final boolean isShowGrandTotals()
	{
		return showGrandTotals;
	}

	protected final boolean isPrintTitles()
	{
		return printTitles;
	}

	protected final void setAutoFormat(boolean b)
	{
		autoFormat = b;
	}

	protected final void setPreserveFormatting(boolean b)
	{
		preserveFormatting = b;
	}

	protected final void setSubtotalHidden(boolean b)
	{
		subtotalHidden = b;
	}

	protected final void setExpandable(boolean b)
	{
		expandable = b;
	}

	protected final void setSuppressEvents(boolean b)
	{
		suppressEvents = b;
	}

	protected final void setShowHeaders(boolean b)
	{
		showHeaders = b;
	}

	protected final void setShowGrandTotals(boolean b)
	{
		showGrandTotals = b;
	}

	protected final void setPrintTitles(boolean b)
	{
		printTitles = b;
	}

	protected final boolean isSelectionChanged()
	{
		return selectionChanged;
	}

	protected final boolean isLayoutChanged()
	{
		return layoutChanged;
	}

	protected final void setSelectionChanged(boolean b)
	{
		selectionChanged = b;
	}

	protected final void setLayoutChanged(boolean b)
	{
		layoutChanged = b;
	}

	// -------------------------------------------------------------------------
	//  Worksheet specific properties stored in this class:
	// -------------------------------------------------------------------------

	/**
	 * Gets the total range used by the Sheet.
	 * @return total range used by the Sheet.
	 */
	public Range getBounds()
	{
		return bounds;
	}

	protected void setBoundsTo( int top, int left, int bottom, int right )
	{
		bounds.setBounds2( top, left, bottom, right );
	}

	protected void setBounds( Range range )
	{
		bounds.assignFrom(range);
	}

	protected Region getLayoutRegion()
	{
		return layoutRegion;
	}

	/**
	 * Returns the range covered by the row, column and condition areas
	 * and the frame cells.
	 */
	public Range getUsedRange()
	{
		return usedRange;
	}

	protected int getHeaderRow()
	{
		return headerRow;
	}

	protected void setHeaderRow(int top)
	{
		headerRow = top;
	}

	protected int getDataRow()
	{
		return dataRow;
	}

	/**
	 * Returns the number of rows between the top of the sheet and the header row.
	 */
	public int getHeaderRowOffset()
	{
		// With the top at row 4 and the header at row 6, the offset is 2.
		return getHeaderRow() - getBounds().getTop2();
	}

	protected void setDataRow(int row)
	{
		dataRow = row;
	}

	protected int getDataColumn()
	{
		return dataColumn;
	}

	/**
	 * Returns the number of columns to the left of the data area.
	 */
	public int getDataColumnOffset()
	{
		// With the left at column 1 and data starting at column 3, the offset is 2.
		return getDataColumn() - getBounds().getLeft();
	}

	protected void setDataColumn(int column)
	{
		dataColumn = column;
	}

	protected void setActiveAxis( short s )
	{
		activeAxis = s;
	}

	protected void setActiveIndex(int index)
	{
		activeIndex = index;
	}

	/**
	 * Returns the Model associated with the Worksheet.
	 *
	 * @return the Model associated with the Worksheet.
	 */
	public SheetModel getModel()
	{
		return (SheetModel) modelHolder.get();
	}

	protected void setModel( SheetModel m )
	{
		// A null model is ignored, so the previous model stays in place.
		if( m != null )
		{
			modelHolder.set( m );
		}
	}

	// -------------------------------------------------------------------------
	//  Descriptive title of the sheet.
	// -------------------------------------------------------------------------

	/**
	 * Returns the title of the Worksheet.
	 */
	public StringSink getTitle()
	{
		return title;
	}

	protected void setTitleText( String title )
	{
		// A null title clears the title to an empty text, since getTitle's callers such as
		// WorksheetHandle.getSheetTitle dereference it.
		this.title = (title != null) ? new StringSink(title) : new StringSink();
	}

	protected void setTitle( StringSink t )
	{
		this.title = t;
	}

	// -------------------------------------------------------------------------
	//  View options, locks and body formatting of the Worksheet.
	// -------------------------------------------------------------------------

	protected ViewState getViewState()
	{
		return viewState;
	}

	public void setViewLayout( short cascade )
			throws CellException
	{
		// Queues a full recalculation before changing the layout. Every body lock then follows
		// whether the new layout is editable.
		markAllDirty();
		viewState.setLayout( cascade );
		setFormatted( true );

		setLabelsEnabled( true );
		boolean lockBody = !viewState.isEditable();

		setRowLabelsLocked( lockBody );
		setColumnLabelsLocked( lockBody );
		setDataLocked( lockBody );
		setPageFieldsLocked( lockBody );
		setTotalsLocked( lockBody );

		//
		// Without an outline or compact layout only the frame cell flags are reset.
		//
		if( !viewState.isOutline() && !viewState.isCompact() )
		{
			// Without outline or compact mode, the frame cells lose their blank, protected and
			// merged flags and the spill rows are left as they are.
			for( int j = getFrameCellCount(); --j >= 0; )
			{
				FormulaChain s = getFrameCell( j );
				s.setBlank( false );
				s.setProtected( false );
				s.setMerged( false );
			}
			return;
		}

		//
		// Combine the primary and secondary spill rows.
		//
		SpillRange h2 = getSecondaryRows();
		SpillRange h1 = getPrimaryRows();

		RangeSelection.SelectionView a = getRootEntry();
		// If the root entry sits in the primary rows, it is moved to the secondary rows first.
		if( a.getHandler() == h1 )
		{
			h2.moveNode( h1, a, 0 );
		}

		setActiveAxis( (short) 2 );

		if( viewState.isOutline() )
		{
			// In outline mode every node of the secondary rows that is not fixed moves to the
			// primary rows. The loop walks backward so that removals do not shift the items still
			// to visit.
			for( int j = h2.size(); --j >= 0; )
			{
				BaseField s = h2.fieldAt( j );
				if( !s.isFixed() )
				{
					h1.moveNode( h2, s, 0 );
				}
			}
		}
		else
		{
			CellHandler h = a.getHandler();
			// Counts the secondary items other than the root entry. When none remain and the
			// primary rows have more than one item, the first primary item moves to the secondary
			// rows so that both axes stay populated.
			int length = h2.size() - ((h != null) ? 1 : 0);
			if( (length == 0) && (h1.size() > 1) )
			{
				h2.moveNode( h1, h1.fieldAt( 0 ), 0 );
			}
		}

		//
		// Apply the blank and protection flags to the frame cells.
		//
		boolean blankFlag = viewState.getBlankFlag();
		boolean protFlag = viewState.getProtectedFlag();

		for( int j = getFrameCellCount(); --j >= 0; )
		{
			FormulaChain s = getFrameCell( j );
			s.setBlank( blankFlag );
			s.setProtected( protFlag );
		}

		// Only the frame cells get blank and protected flags here, and merged is left as it is.
		getPrimaryRows().applyStyle();
	}

	public boolean usesOutline()
	{
		return getViewState().isOutline() || getViewState().isCompact()
				|| (getPrimaryRows().hasRelatedCell() );
	}

	// -------------------------------------------------------------------------
	//  Cell handlers exist for each of the 4 major pivot content types.
	// -------------------------------------------------------------------------

	protected final SpillRange getPrimaryRows()
	{
		return primaryRows;
	}

	protected final SpillRange getSecondaryRows()
	{
		return secondaryRows;
	}

	protected final SpillRange getAxisRows( boolean primary )
	{
		return primary ? primaryRows : secondaryRows;
	}

	protected final PivotTable getFrameRows()
	{
		return frameRows;
	}

	protected final RangeSelection getCellRules()
	{
		return cellRules;
	}

	/**
	 * Returns the CellHandler for the 4 pivot content categories (1 to 4),
	 * null for any other index.
	 */
	public final CellHandler getHandler( short index )
	{
		CellHandler h = null;

		switch( index )
		{
		case 1:
			h = primaryRows;
			break;

		case 2:
			h = secondaryRows;
			break;

		case 3:
			h = frameRows;
			break;

		case 4:
			h = cellRules;
			break;

		default:
			break;
		}

		return h;
	}

	/**
	 * Returns the CellHandler for the zero based content category.
	 */
	public final CellHandler getHandlerAt(int index)
	{
		// The zero based index 0 maps to category 1, the primary rows.
		return getHandler( (short) (index + 1) );
	}

	/**
	 * Returns the number of CellHandlers.
	 */
	public final int getHandlerCount()
	{
		return 4;
	}

	// -------------------------------------------------------------------------
	//  Access methods for primary, secondary and rule cells and combinations.
	// -------------------------------------------------------------------------

	protected final CellHandler findHandler( int row, int col )
	{
		// Frame cells are tested first, so a cell claimed by several areas resolves to the frame
		// area.
		if( frameRows.contains( row, col ) )
		{
			return frameRows;
		}
		else if( primaryRows.contains( row, col ) )
		{
			return primaryRows;
		}
		else if( secondaryRows.contains( row, col ) )
		{
			return secondaryRows;
		}
		else if( cellRules.contains( row, col ) )
		{
			return cellRules;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Indicates if both corners of a range lie in the frame area.
	 */
	public boolean isInsideTable( RangeBase r )
	{
		boolean b = true;

		if( !frameRows.contains( r.getTop2(), r.getLeft() ) )
		{
			b = false;
		}

		if( !frameRows.contains(r.getBottom(), r.getRight()) )
		{
			b = false;
		}

		return b;
	}

	protected final CellHandler getActiveHandler()
	{
		return getHandler( activeAxis );
	}

	protected final int getActiveIndex()
	{
		return activeIndex;
	}

	// -------------------------------------------------------------------------
	//  Default texts, loaded once from the message resources.
	// -------------------------------------------------------------------------

	protected final StringSink getSummaryLabel()
	{
		if( summaryLabel == null )
		{
			summaryLabel = new StringSink(
					Messages.of(getSource())
							.getString( 1073741848 ) );
		}

		return summaryLabel;
	}

	protected final RangeSelection.SelectionView getRootEntry()
	{
		// Index 0 of sheetBase is always the root entry, set up in the constructor.
		return (RangeSelection.SelectionView) sheetBase.get( 0 );
	}

	protected final String getSheetName()
	{
		String string = viewState.getSheetName();

		if( string == null )
		{
			if( defaultSheetName == null )
			{
				defaultSheetName = Messages.of(getSource() )
						.getString( 1073741827 );
			}
			return defaultSheetName;
		}
		else
		{
			return string;
		}
	}

	protected final String getDefaultHeader()
	{
		if( defaultHeader == null )
		{
			defaultHeader = Messages.of(getSource() ).getString( 1073741828 );
		}

		return defaultHeader;
	}

	protected final String getDefaultFooter()
	{
		if( defaultFooter == null )
		{
			defaultFooter = Messages.of(getSource() ).getString( 1073741829 );
		}

		return defaultFooter;
	}

	protected final String getXAxisLabel()
	{
		if( xAxisLabel == null )
		{
			xAxisLabel = Messages.of(getSource() ).getString( 1073741830 );
		}

		return (xAxisLabel);
	}

	protected final String getYAxisLabel()
	{
		if( yAxisLabel == null )
		{
			yAxisLabel = Messages.of(getSource() ).getString( 1073741831 );
		}

		return (yAxisLabel);
	}

	protected final String getZAxisLabel()
	{
		if( zAxisLabel == null )
		{
			zAxisLabel = Messages.of(getSource() ).getString( 1073741832 );
		}

		return (zAxisLabel);
	}

	protected final String getHeaderLabel( int i )
	{
		if( headerTexts == null )
		{
			headerTexts = Messages.of(getSource() ).getStrings( 1073741849 );
		}

		// The index is not range checked; it must be valid for the resource array.
		return headerTexts[i];
	}

	protected final String getLabel( short category )
	{
		if( labelTexts == null )
		{
			labelTexts = new String[11];
			labelTexts[0] = Messages.of(getSource() ).getString( 1073741850 );
			labelTexts[1] = Messages.of(getSource() ).getString( 1073741851 );
			labelTexts[2] = Messages.of(getSource() ).getString( 1073741852 );
			labelTexts[3] = Messages.of(getSource() ).getString( 1073741853 );
			labelTexts[4] = Messages.of(getSource() ).getString( 1073741854 );
			labelTexts[5] = Messages.of(getSource() ).getString( 1073741855 );
			labelTexts[6] = Messages.of(getSource() ).getString( 1073741856 );
			labelTexts[7] = Messages.of(getSource() ).getString( 1073741857 );
			labelTexts[8] = Messages.of(getSource() ).getString( 1073741858 );
			labelTexts[9] = Messages.of(getSource() ).getString( 1073741859 );
			labelTexts[10] = Messages.of(getSource() ).getString( 1073741860 );
		}

		// Categories 0 to 10 are valid. Other values raise ArrayIndexOutOfBoundsException.
		return labelTexts[category];
	}

	protected final String getDefaultText()
	{
		if( defaultText == null )
		{
			defaultText = Messages.of(getSource() )
					.getString( 1073741885 );
		}

		return defaultText;
	}

	/**
	 * Returns number of frame cells.
	 *
	 * @return number of frame cells
	 */
	protected int getFrameCellCount()
	{
		// Subtracts the root entry. A sheet with no frame cells returns 0.
		return sheetBase.size() - 1;
	}

	/**
	 * Returns the frame cell at the given index.
	 *
	 * @return the frame cell at the given index.
	 */
	protected final FormulaChain getFrameCell( int i )
	{
		return (FormulaChain) sheetBase.get( i + 1 );
	}

	/**
	 * Returns the frame cell with the given index, or the root entry for -2.
	 *
	 * @return the chain node with the given index.
	 */
	public BaseField getNode( int i )
	{
		// -2 selects the root entry. Every other value is a frame cell index.
		return ( i != -2 ) ? getFrameCell( i ) : getRootEntry();
	}

	/**
	 * Indexes the frame cell with the given name. Returns -1 if not found.
	 */
	protected int indexOfName( StringSink s )
	{
		// Converts a sheetBase index to a frame index, so sheetBase index 3 gives frame cell 2. A
		// match on the root entry at index 0 becomes -1, the same as not found.
		int index = sheetBase.indexOfName( s );
		if( index > -1 )
		{
			index--;
		}
		return index;
	}

	/**
	 * Indexes the given frame item. Returns -1 if not found.
	 */
	public int indexOfKey( ItemKey key )
	{
		int index = sheetBase.indexOf( key );
		if(index > -1)
		{
			index--;
		}
		return index;
	}

	/**
	 * Sets every frame cell's index to its position.
	 */
	protected void resetFrameIndexes()
	{
		int j = getFrameCellCount();

		while( --j >= 0 )
		{
			getFrameCell( j ).setIndex( j );
		}
	}

	/**
	 * Returns whether some frame cell is placed and active, else asks the
	 * condition cells.
	 */
	protected boolean hasActiveCells()
	{
		int i = getFrameCellCount();
		// Walks backward over the frame cells. Only when none of them is placed and active is the
		// answer taken from the condition cells.
		do
		{
			if( --i < 0 )
			{
				return cellRules.hasLiveCells();
			}

			FormulaChain s = getFrameCell( i );
			if( (s.getHandler() != null) && s.isActive() )
			{
				return true;
			}
		}
		while( true );
	}

	public ActiveTarget findTarget( CellEditor.Hit hit )
	{
		// The frame area is searched first, then the primary rows, then the secondary rows. The
		// result is null when no area has a rule at the hit.
		ActiveTarget rule = getFrameRows().findFrameRule( hit );

		if( rule == null )
		{
			rule = getPrimaryRows().findRule( hit );

			if( rule == null )
			{
				rule = getSecondaryRows().findRule( hit );
			}
		}

		return rule;
	}

	protected void setPendingCounts( int rowCount, int colCount )
	{
		pendingRowCount = rowCount;
		pendingColCount = colCount;
	}

	protected int getPendingRowCount()
	{
		return pendingRowCount;
	}

	protected int getPendingColCount()
	{
		return pendingColCount;
	}

	protected StringSink getPendingTop()
	{
		return pendingTop;
	}

	protected StringSink getPendingLeft()
	{
		return pendingLeft;
	}

	protected StringSink getPendingLabel()
	{
		return pendingLabel;
	}

	protected StringSink getRowCaption()
	{
		return rowCaption;
	}

	protected StringSink getColumnCaption()
	{
		return columnCaption;
	}

	protected StringSink getDataCaption()
	{
		return dataCaption;
	}

	protected StringSink getBaseTitle()
	{
		return baseTitle;
	}

	protected void setPendingTopText( String pt )
	{
		pendingTop = (pt != null) ? new StringSink(pt) : null;
	}

	protected void setPendingTop( StringSink pt )
	{
		pendingTop = pt;
	}

	protected void setPendingLeftText( String pl )
	{
		pendingLeft = (pl != null) ? new StringSink(pl) : null;
	}

	protected void setPendingLeft( StringSink pl )
	{
		// An empty text is stored as null, unlike setPendingTopText, which keeps an empty string.
		pendingLeft = ((pl == null) || (pl.length() == 0)) ? null : pl;
	}

	protected void setPendingLabel( StringSink pl )
	{
		pendingLabel = pl;
	}

	protected void setRowCaption( StringSink pl )
	{
		rowCaption = pl;
	}

	protected void setColumnCaption( StringSink pl )
	{
		columnCaption = pl;
	}

	protected void setDataCaption( StringSink pl )
	{
		dataCaption = pl;
	}

	EventSink getEventSink()
	{
		return eventSink;
	}

	// -------------------------------------------------------------------------
	//  Sheet level condition list.
	// -------------------------------------------------------------------------

	protected int getConditionCount()
	{
		return conditions.getCount();
	}

	protected void addCondition( CellCondition condition )
	{
		conditions.add( condition );
	}

	protected CellCondition getCondition( int index )
	{
		return conditions.get( index );
	}

	// -------------------------------------------------------------------------
	//  Update methods
	// -------------------------------------------------------------------------

	/**
	 * Relinks the model, the frame cells, the condition cells and the
	 * sheet conditions to this sheet.
	 */
	public void reconnect()
	{
		// The model relinks first, then the frame cells, the condition table and each sheet
		// condition's view.
		getModel().relink();

		for( int i = 0; i < getFrameCellCount(); i++ )
		{
			getFrameCell( i ).reconnect( this );
		}

		getCellRules().reconnectTable( this );
		int j = getConditionCount();

		for( int i = 0; i < j; i++ )
		{
			((RuleView) getCondition( i ).getView()).relink();
		}
	}

	/**
	 * Adds a frame cell with the given formula for the model column.
	 */
	protected FormulaChain addFrameCell( int modelId, int index , StringSink formula)
	{
		FormulaChain s = new FormulaChain( this, getModel().getColumn( modelId ), index, formula );
		sheetBase.add( (Object) s );

		return s;
	}

	/**
	 * Adds a frame cell for the given model column.
	 */
	protected FormulaChain addSimpleFrameCell(Cell z)
	{
		FormulaChain s = new FormulaChain(this, z);

		sheetBase.add( (Object) s );
		return s;
	}

	/**
	 * Returns the frame cell of the given model column, null if none exists.
	 */
	protected FormulaChain findFrameCell(Cell z)
	{
		for( int j = getFrameCellCount(); --j >= 0; )
		{
			FormulaChain s = getFrameCell( j );

			if( s.getCell() == z )
			{
				return s;
			}
		}

		return null;
	}

	/**
	 * Removes the given frame cell from the pivot sheet.
	 */
	protected void removeFrameCell( FormulaChain s )
			throws CellException
	{
		// A frame cell sits in at most one of the three row areas. It may also be in the condition
		// table, which is checked separately.
		if( getPrimaryRows().indexOf( s ) >= 0 )
		{
			getPrimaryRows().removeNode( s, false );
		}
		else if( getSecondaryRows().indexOf( s ) >= 0 )
		{
			getSecondaryRows().removeNode( s, false );
		}
		else if( (getFrameRows().indexOf( s ) >= 0) )
		{
			getFrameRows().removeNode( s, false );
		}

		if( (getCellRules().indexOf( s ) >= 0) )
		{
			getCellRules().removeNode( s, false );
		}

		// The cell is taken out of sheetBase, which shifts the index of every later frame cell
		// down by one.
		sheetBase.remove( s );
		s.unlink();
		s.dispose();
	}

	/**
	 * Visits the canvas records in the range. Records of other sheets throw;
	 * with count set, a table record overlapping the range clears the result.
	 */
	private boolean scanRange( boolean count, int top, int left,
			int bottom, int right )
			throws CollationException
	{
		class Scanner extends Sheet2.Visitor
		{
			public boolean isMatched()
			{
				return matched;
			}

			@Override
			protected boolean visit( CellRecord k, CellRecord.Change ck )
					throws CollationException
			{
				CellRecord.Flag type = k.getStyle();

				// Format view records never affect the result.
				if(type == CellRecord.FLAG_FORMAT)
				{
					;//format view records are left alone
				}
				else if(type == CellRecord.FLAG_VALUES)
				{
					// A value view of another sheet always throws, whether or not count is set.
					if( ((ValueView) k).owner() != Worksheet.this )
					{
						throw new SheetException(SheetException.FOREIGN);
					}
				}
				else if( type == CellRecord.FLAG_TABLE)
				{
					if( ((PivotTable.PivotRange) k).getWorksheet() != Worksheet.this )
					{
						throw new SheetException(SheetException.FOREIGN);
					}

					// The result becomes false only when counting and this sheet's table record
					// overlaps the changed range.
					if(count && k.overlapsRange(ck.getX1(),ck.getY1(),
							ck.getX2(),ck.getY2()) )
					{
						matched = false;
					}
				}
				else
				{
					// Any other record type is decided by the base visitor.
					matched = super.visit(k,ck);
				}

				return matched;
			}

			boolean matched = true;
		}

		Scanner a = new Scanner();
		canvas.scan( a, top, left, bottom, right );

		return a.isMatched();
	}

	private boolean checkOutside(int top, int left, int bottom, int right)
			throws CollationException
	{
		boolean b = false;
		// Only the foreign record check of scanRange matters here. Its result is ignored.
		scanRange( false, top, left, bottom, right );

		if(bottom > bounds.getBottom())
		{
			// Only the rows below the current bounds are checked for content.
			b = checkCells( bounds.getBottom() + 1, left, bottom, right ) || b;
		}

		// The columns right of the current bounds are checked down to the smaller of bottom and
		// the current bottom, so the corner block is not checked twice.
		if( (right > bounds.getRight()) && (bounds.getBottom() > 0) )
		{
			b = checkCells( top, bounds.getRight() + 1,
					(bottom <= bounds.getBottom()) ? bottom : bounds.getBottom(), right ) || b;
		}

		return b;
	}

	private boolean checkCells(int top, int left, int bottom, int right)
			throws SheetException
	{
		boolean b = false;
		// Iterate over the range and ensure that no merged area
		// straddles its boundaries.
		//
		RangeIterator it =
				new RangeIterator( canvas, top, left, bottom, right );
		// Any non-empty cell marks the range occupied. A merge anchored inside that reaches
		// outside the range throws OUT_OF_RANGE.
		if( it.start() )
			do
			{
				com.mirafen.biff.Cell c = it.cell;
				if(!c.isEmpty())
				{
					b = true;

					if( c.isMerged() && c.isMergeAnchor())
					{
						Range gi;
						gi = c.getMergeBounds();

						if( (gi.getFirstRow() < top) || (gi.getLastRow() > bottom) ||
								(gi.getFirstCol() < left) || (gi.getLastCol() > right) )
						{
							throw new SheetException(SheetException.OUT_OF_RANGE);
						}
					}
				}
			}
			while( it.nextCell() );

		return b;
	}

	/**
	 * Checks the cells of the page field area above the table, returns true
	 * if any of them is occupied.
	 */
	private boolean checkPageFields( int top, int left, int bottom,
			int right, int pageFields, int pageRows, int pageColumns )
			throws CollationException
	{
		boolean b = false;

		if( pageFields > 0 )
		{
			// The page field rows end one row above top, leaving a gap row. With top 5 and 3 page
			// rows, the fields use rows 1 to 3 and row 4 stays empty.
			int firstRow = top - (pageRows + 1);
			int firstCol = left;
			int lastRow = top - 2;
			int lastCol = firstCol + (pageColumns - 1);
			boolean warned = false;

			for( int j = 0; j < pageFields; j++ )
			{
				int row;
				int col;

				if( isPageFieldsAcross() )
				{
					// Each field takes two cells (col and col + 1) and fields are spaced 3 columns
					// apart. Across with 2 columns, field 3 lands one row down at firstCol + 3.
					row = firstRow + (j / pageColumns);
					col = firstCol + (3 * (j % pageColumns));
				}
				else
				{
					row = firstRow + (j % pageRows);
					col = firstCol + (3 * (j / pageRows));
				}

				// The column limit is tested only once. When overflow is allowed, later fields
				// past column 255 pass without a check.
				if( !warned && (left <= 255) && (col + 1 > 255) )
				{
					if( !allowsLimitOverflow() )
					{
						throw new SheetException(SheetException.LIMIT);
					}
					else
					{
						warned = true;
					}
				}

				if(scanRange(true,row,col,row,col + 1))
				{
					// Only fields above the table or to its right are checked for content. Other
					// positions lie inside the sheet's own area.
					if((row < bounds.getTop2())||
								(col > bounds.getRight()))
					{
						b = checkCells(row, col, row, col + 1) || b;
					}
				}
			}
		}

		return b;
	}

	private void checkOverlap(int top, int left, int bottom, int right,
			int pageFields, int pageRows, int pageColumns)
			throws CollationException
	{
		boolean aggr2 = checkOutside( top, left, bottom, right );
		boolean aggr3 = checkPageFields( top, left, bottom, right,
				pageFields, pageRows, pageColumns );

		// Nothing has overlapped or the overlap warning is off.
		//
		if( !(aggr2 || aggr3) || ignoresOverlap() )
		{
			return;
		}

		throw new SheetException(SheetException.OVERLAP);
	}

	// -------------------------------------------------------------------------
	//  Re-scans the Worksheet cells and Model to recompute local properties.
	// -------------------------------------------------------------------------

	private void layout( boolean force )
			throws CellException
	{
		RangeSelection rules = getCellRules();

		SpillRange outer = getPrimaryRows();
		SpillRange inner = getSecondaryRows();
		PivotTable table = getFrameRows();

		// Extent of each axis; an empty axis takes one line when
		// condition cells exist.
		//
		int rowExtent = (outer.size() != 0)
				? (((!showEmpty) && (rules.getConditionCount() == 0)) ? 0 : outer.getExtent())
				: ((rules.getItemCount() <= 0) ? 0 : 1);
		int columnExtent = (inner.size() != 0)
				? (((!showEmpty) && (rules.getConditionCount() == 0)) ? 0 : inner.getExtent())
				: ((rules.getItemCount() <= 0) ? 0 : 1);

		int conditionCount = rules.getConditionCount();
		int outerDims = outer.size();
		int innerDims = inner.size();
		int frameCount = table.getItemCount();

		int top = bounds.getTop2();
		int left = bounds.getLeft();
		bounds.getBottom();
		bounds.getRight();
		int rowsFree = pendingRowCount;
		int colsFree = pendingColCount;

		// Shape of the page field area.
		//
		if(frameCount > 0)
		{
			// Page field wrap 0 means no wrapping, so all fields go on one line.
			int maxRows = getPageFieldWrap();

			if (isPageFieldsAcross())
			{
				if( maxRows == 0)
				{
					rowsFree = 1;
					colsFree = frameCount;
				}
				else if( frameCount > maxRows )
				{
					// This is a ceiling division. Across with 5 fields and a wrap of 2 gives 3
					// rows of 2 columns.
					rowsFree = (frameCount + (maxRows - 1)) / maxRows;
					colsFree = maxRows;
				}
				else
				{
					rowsFree = 1;
					colsFree = frameCount;
				}
			}
			else
			{
				if(maxRows == 0)
				{
					colsFree = 1;
					rowsFree = frameCount;
				}
				else if( frameCount > maxRows)
				{
					// Down with 5 fields and a wrap of 2 gives 3 columns of 2 rows.
					colsFree = (frameCount + (maxRows - 1)) / maxRows;
					rowsFree = maxRows;
				}
				else
				{
					colsFree = 1;
					rowsFree = frameCount;
				}
			}
		}

		// Moves the table down until the page field rows and their gap row fit above it. With 3
		// page rows and top 2, top becomes 4.
		if( (rowsFree > 0) && (top <= rowsFree) )
		{
			top = rowsFree + 1;
		}

		// With primary rows but no secondary rows, the header row drops one line further.
		int newHeaderRow = top + (((outer.size() > 0) && (inner.size() == 0)) ? 2 : 1);
		int newDataRow = top + 1 + (hasColumnHeader()
				? ((innerDims <= 0) ? (((conditionCount <= 1) && (outerDims != 0)) ? 1 : 0) : innerDims)
				: 0);
		int newDataColumn = left + ((outerDims <= 0) ? 1 : outerDims);
		// An empty layout with no conditions still reserves 12 extra rows and 5 extra columns for
		// the placeholder area.
		int extraRows = ((outerDims == 0) && (conditionCount == 0)) ? 12
				: ((rowExtent != 0) ? rowExtent - 1 : 0);
		int extraColumns = ((innerDims == 0) && (conditionCount == 0)) ? 5
				: (((columnExtent == 0) && (innerDims == 0)) ? 0 : Math.max( columnExtent, innerDims ) - 1);
		int bottom = newDataRow + extraRows;
		int right = newDataColumn + extraColumns;

		// Verify that the new area fits within a legal Worksheet.
		//
		if( (left <= 255) && (top <= 65535) )
		{
			if( (right > 255) || (bottom > 65535) )
			{
				if( !allowsLimitOverflow() )
				{
					throw new SheetException(SheetException.LIMIT);
				}

				if(right > 255)
				{
					right = 255;
				}

				if(bottom > 65535)
				{
					bottom = 65535;
				}
			}

			// The overlap check runs only on a forced layout, which is the recalculation path. The
			// first layout of a table read from a file (load state 1) finds its own cells there.
			if( force && loadState != 1 )
			{
				checkOverlap( top, left, bottom, right, frameCount,
						rowsFree, colsFree );
			}

			//
			// Commit the shape changes.
			//
			bounds.setTop2(top);
			bounds.setLeft2(left);

			bounds.setBottom(bottom);
			bounds.setRight(right);

			this.pendingRowCount = rowsFree;
			this.pendingColCount = colsFree;

			headerRow = newHeaderRow;
			dataRow = newDataRow;
			dataColumn = newDataColumn;

			applyLayout( force );
			loadState = 0;
			return;
		}

		throw new SheetException(SheetException.LIMIT);
	}

	protected void updateBounds()
	{
		// This flag makes FormatView.onMoved ignore the moves caused by resizing the views below.
		updatingBounds = true;

		layoutRegion.clear();
		usedRange.assignFrom( getPrimaryRows().getArea() );
		usedRange.setUnion( usedRange, getSecondaryRows().getArea() );
		usedRange.setUnion( usedRange, getCellRules().getArea() );

		valueView.setArea( usedRange );
		layoutRegion.addRectDefault( usedRange );

		PivotTable table = getFrameRows();
		int count = table.getItemCount();
		if(count > 0)
		{
			usedRange.setUnion(usedRange, table.getArea());
			Region cellRegion = table.getRanges();

			for( int j = 0; j < count; j++ )
			{
				Range cb = cellRegion.rangeAt(j);
				// Each page field rectangle is widened by one column to cover its value cell next
				// to the label.
				scratchRange.setBounds2(cb.getTop2(), cb.getLeft(),
						cb.getBottom(), cb.getRight() + 1);
				layoutRegion.addRectDefault(scratchRange);
			}
		}

		// The used range is clamped to the sheet limits before the format view is sized.
		if( usedRange.getRight() > 255 )
		{
			usedRange.setRight(255);
		}

		if( usedRange.getBottom() > 65535 )
		{
			usedRange.setBottom(65535);
		}

		formatView.setArea( usedRange );
		updatingBounds = false;
	}

	private void clearArea()
			throws CellException
	{
		// While set, FormatView.checkChange and the views' allowsChange accept the internal
		// clearing of cells.
		internalUpdate = true;

		try
		{
			getPrimaryRows().release();
			getSecondaryRows().release();

			getFrameRows().clearCells();

			// The canvas is cleared only once a data anchor exists, which excludes a sheet never
			// laid out.
			if( (getDataRow() > 0) && (getDataColumn() > 0) )
			{
				getCanvas().clearCells( formatView.getTop2(),
						formatView.getLeft(), formatView.getBottom(),
						formatView.getRight(), (short) 7 );
			}
		}
		catch(CellException ex)
		{
			internalUpdate = false;
			throw ex;
		}

		internalUpdate = false;
	}

	protected void applyLayout( boolean aply )
			throws CellException
	{
		// All old rules are cleared before the bounds are recomputed. The new rules are applied
		// only after any clearing.
		getFrameRows().clearRules();
		getPrimaryRows().clearRules();
		getSecondaryRows().clearRules();
		getCellRules().clearRules();

		updateBounds();

		if( aply )
		{
			clearArea();
		}

		getFrameRows().applyFrameRules();
		getPrimaryRows().applyRules();
		getSecondaryRows().applyRules();
	}

	/**
	 * Checks a model row against every placed frame cell.
	 */
	protected boolean validateRow( CellBuffer buffer )
	{
		boolean valid = true;

		int j = getFrameCellCount();
		while( --j >= 0 )
		{
			FormulaChain s = getFrameCell( j );

			// Frame cells not placed in any area never reject a row.
			if( s.getHandler() == null )
			{
				continue;
			}

			FormulaChain cell = s;
			// The buffer holds item fields indexed by model column index.
			PivotItem r = cell.findItem(
					((ItemField) buffer.get( cell.getCell().getIndex() )).getOrdinal() );

			// A row fails when its item is unknown, disabled or refused by the cell's handler. The
			// first failure ends the loop.
			valid = (r != null) && (!r.isDisabled())
					&& (cell.getHandler().acceptsItem( cell, r ));

			if( !valid )
			{
				break;
			}
		}

		return valid;
	}

	/**
	 * Puts the event sink's cell handlers back on every cell of the range.
	 */
	protected void restoreCells(RangeBase r)
	{
		Sheet2 sheet = getCanvas();

		int rows = r.getBottom();
		int cols = r.getRight();

		for( int j = r.getTop2(); j <= rows; j++ )
		{
			for( int k = r.getLeft(); k <= cols; k++ )
			{
				// Cells are written without notification (false) to avoid one event per cell.
				sheet.setCellValue( j, k, null, eventSink.cellAt(j, k), false );
			}
		}
	}

	// -------------------------------------------------------------------------
	//  Recalculation of the pivot table and its co-cells.
	// -------------------------------------------------------------------------

	private void commitLayers()
	{
		// Events are suppressed or allowed per the option before rendering. Queued events are
		// flushed after the repaint.
		getEventSink().setSuppressed( isSuppressEvents() );

		getPrimaryRows().render();
		getSecondaryRows().render();
		getFrameRows().render();
		getCellRules().render();

		getCanvas().repaint( false, true );
		getEventSink().flush();
	}

	private void evaluateRules(RuleList mx)
			throws CellException
	{
		if(mx == null)
		{
			return;
		}

		Sheet2 sheet = getCanvas();
		RecalcEngine calc = new RecalcEngine();
		int count = mx.getCount();

		for( int j = 0; j < count; j++ )
		{
			CellCondition condition = mx.get( j );
			// The ranges are rebuilt for each condition, and the calculator is reset so that no
			// state carries over from the previous condition.
			ruleRanges.clear();
			ruleRanges.addCell( sheet );

			calc.reset();
			calc.applyMode( condition, ruleRanges );

			((RuleView) condition.getView()).apply( ruleRanges );
		}
	}

	private void evaluateViewRules()
			throws CellException
	{
		evaluateRules( viewState.getHeaderRules() );
		evaluateRules( viewState.getBodyRules() );
		evaluateRules( viewState.getTotalRules() );
	}

	private void evaluateSheetRules()
			throws CellException
	{
		evaluateRules( conditions );
	}

	private void recalculate()
			throws CellException
	{
		flushIfDirty();
		setLayoutChanged( false );

		SheetModel b = getModel();

		SpillRange primary = getPrimaryRows();
		SpillRange secondary = getSecondaryRows();
		PivotTable table = getFrameRows();
		RangeSelection rules = getCellRules();

		int ruleCount = rules.getConditionCount();
		int rowCount = b.getRowCount();

		// An inactive model returns before anything is cleared, so the old output stays on the
		// canvas.
		if( !b.isActive() )
		{
			return;
		}

		clearArea();
		b.commit();

		primary.beginRecalc();
		secondary.beginRecalc();
		table.prepareRecalc();

		rules.resetCells();

		// Spans and data cells are collected only when empty items are shown or data conditions
		// exist. Otherwise the layout runs with no data.
		if( isShowEmpty() || (getCellRules().getConditionCount() > 0) )
		{
			primary.resetSpans();
			secondary.resetSpans();

			CellBuffer data = new CellBuffer();
			int cellCount = b.getColumnCount();

			data.ensureSize( getFrameCellCount(), true );

			for( int rowId = 0; rowId < rowCount; rowId++ )
			{
				// Fills the buffer with every column's item for this row before the row is
				// validated.
				for( int colId = cellCount; --colId >= 0; )
				{
					Cell column = b.getColumn( colId );
					ItemField cell = column.getRowItem( rowId );
					data.set( column.getIndex(), cell );
				}

				if( validateRow( data ) )
				{
					ChainNode.NodeList setOuter = (primary.acceptsRow( data )) ?
								primary.collectSpans( data, ruleCount, true )
										: null;

					ChainNode.NodeList setInner = (secondary.acceptsRow( data )) ?
								secondary.collectSpans( data, ruleCount, true )
										: null;

					// A data cell is added for every pair of outer and inner spans of the row. Two
					// outer and three inner spans give six cells.
					if( (setOuter != null) && (setInner != null) )
					{
						int innerCount = setInner.size();

						for( int outerId = setOuter.size(); --outerId >= 0; )
						{
							CellSpan r = setOuter.get( outerId );

							for( int innerId = innerCount; --innerId >= 0; )
							{
								rules.addCell( r, setInner.get( innerId ), rowId );
							}
						}
					}
				}
			}

			primary.sortSpans();
			secondary.sortSpans();

			primary.finishSpans();
			secondary.finishSpans();

			primary.setSorted( true );
			secondary.setSorted( true );

			setSelectionChanged( false );

			if( b.getTotalsCount() > 0 )
			{
				primary.setTotals( true );
				secondary.setTotals( true );

				// The spans are finished a second time after totals are turned on, so the total
				// spans are included.
				primary.finishSpans();
				secondary.finishSpans();
				rules.setTotalsSource( (SpillRange) null );

				primary.addTotals();
				secondary.addTotals();
			}

			int rCount = primary.getSpanCount();
			int eCount = secondary.getSpanCount();

			//
			// Add the totals for each visible span pair.
			//
			if( (rules.getConditionCount() > 0) && (b.getTotalsRuleCount() > 0) )
			{
				for( int outerId = 0; outerId < rCount; outerId++ )
				{
					CellSpan y = primary.getSpan( outerId );
					if( y.isVisible() )
					{
						for( int innerId = 0; innerId < eCount; innerId++ )
						{
							CellSpan r = secondary.getSpan( innerId );
							if( r.isVisible() && primary.isSpanVisible(y) &&
									secondary.isSpanVisible(r) &&
									(primary.size() > 0 ||
											secondary.size() > 0) )
							{
								rules.addTotal( y, r );
							}
						}
					}
				}
			}

			//
			// Add each visible span pair.
			//
			for( int outerId = 0; outerId < rCount; outerId++ )
			{
				CellSpan y = primary.getSpan( outerId );
				if( y.isVisible() )
				{
					for( int innerId = 0; innerId < eCount; innerId++ )
					{
						CellSpan r = secondary.getSpan( innerId );
						if( r.isVisible() )
						{
							rules.addPair( y, r );
						}
					}
				}
			}

			primary.setUpdating( false );
			secondary.setUpdating( false );

			if( rules.needsPropagation() )
			{
				int outerCount = primary.getSpanCount();
				int innerCount = secondary.getSpanCount();
				for( int outerId = 0; outerId < outerCount; outerId++ )
				{
					for( int innerId = 0; innerId < innerCount; innerId++ )
					{
						rules.propagate( outerId,
								innerId );
					}
				}
			}
		}

		int cCount = primary.getExtent();
		int rCount = secondary.getExtent();

		// Either axis extent reaching 65535 throws LIMIT before any layout.
		if( (cCount >= 65535) || (rCount >= 65535) )
		{
			throw new SheetException(SheetException.LIMIT);
		}

		// Layout the pivot sheet with user formulas, rules and new cells.
		//
		layout( true );
		commitLayers();

		evaluateViewRules();
		evaluateSheetRules();

		// Updating is restored on both axes after rendering, having been turned off during span
		// building.
		primary.setUpdating( true );
		secondary.setUpdating( true );

		b.commit();
		resetFrameIndexes();

		book.setRecalculated( true );

		if( isLayoutChanged() )
		{
			notifyLayoutChanged();
		}

		if( isSelectionChanged() )
		{
			notifySelectionChanged();
		}

		notifyRecalculated();
	}

	// -------------------------------------------------------------------------
	//  Misc methods.
	// -------------------------------------------------------------------------

	/**
	 * Returns whether any content area occupies the cell.
	 */
	protected boolean isOccupied( int top, int left )
	{
		return primaryRows.occupies( top, left ) || secondaryRows.occupies( top, left ) ||
				frameRows.occupies( top, left ) || cellRules.occupies( top, left );
	}

	/**
	 * Looks up the data value for a data field name and a list of frame cell
	 * names with their item values. Returns an error value if nothing matches.
	 */
	public CellValue lookupValue( int count, StringSink name, StringSink[] names, CellValue[] values )
	{
		if( lookupNodes == null )
		{
			lookupNodes = new ChainNode.Builder();
		}

		if( lookupItems == null )
		{
			lookupItems = new PivotItem.Array();
		}

		lookupNodes.clear();
		lookupItems.clear();

		int index = getCellRules().indexOfName( name );
		if( index == -1 )
		{
			index = getCellRules().indexOfCaption( name );
			if( index < 0 )
			{
				// The shared static error value is returned, so callers must not modify it.
				return blankResult;
			}
		}

		DataField field = getCellRules().getField( index );
		for( int i = 0; i < count; i++ )
		{
			// Each name must match a frame cell, and each value must match an item of that cell.
			// Any miss gives the error value.
			int frameIndex = indexOfName( names[i] );
			if( frameIndex == -1 )
			{
				return blankResult;
			}

			FormulaChain s = getFrameCell( frameIndex );
			lookupNodes.add( (Object) s );

			int itemIndex = s.indexOfValue( values[i] );
			if( itemIndex == -1 )
			{
				return blankResult;
			}

			lookupItems.add( (Object) s.getItem( itemIndex ) );
		}

		return getDataValue( field, lookupNodes, lookupItems );
	}

	public CellValue getDataValue( DataField field, ChainNode.Builder nodes, PivotItem.Array items )
	{
		PivotTable table = getFrameRows();
		SpillRange primary = getPrimaryRows();
		SpillRange secondary = getSecondaryRows();

		// A null field is resolved only when exactly one data condition exists.
		if( field == null )
		{
			RangeSelection rules = getCellRules();
			if( rules.getConditionCount() != 1 )
			{
				return blankResult;
			}

			field = rules.getField( 0 );
		}

		for( int i = 0; i < nodes.size(); i++ )
		{
			CellHandler h = nodes.get( i ).getHandler();
			// Only nodes placed in the frame area or the two spill rows can address data.
			if( (h != table) && (h != primary) && (h != secondary) )
			{
				return blankResult;
			}
		}

		if( !table.acceptsNodes( nodes, items ) )
		{
			return blankResult;
		}

		int row = primary.indexOfData( field, nodes, items );
		int col = secondary.indexOfData( field, nodes, items );
		if( (row > -1) && (col > -1) )
		{
			CellValue value = canvas.getValue( dataRow + row, dataColumn + col );
			// An empty data cell yields missingValue, which this class never assigns.
			if( value == null )
			{
				value = missingValue;
			}

			return value;
		}

		return blankResult;
	}

	/**
	 * Evaluates the formula into the given result, or returns an error
	 * value when it cannot be parsed.
	 */
	public CellValue evaluate( StringSink formula, CellValue result )
	{
		SheetFormulaParser parser = acquireEvaluator( false );

		// An unparseable formula returns the shared error value and leaves the result argument
		// untouched.
		if( parser.parse( formula ) )
		{
			CellValue value = parser.getResult();
			// A null result becomes error 4, and an empty result becomes the number 0.
			if( value == null )
			{
				result.setError( (short) 4 );
			}
			else if( value.isEmpty() )
			{
				result.setNumber( 0.0 );
			}
			else
			{
				result.copyFrom( value );
			}

			releaseEvaluator( parser );
			return result;
		}

		CellValue blank = Worksheet.blankResult;
		releaseEvaluator( parser );
		return blank;
	}

	public SheetFormulaParser acquireEvaluator( boolean raw )
	{
		SheetFormulaParser parser = poolEvaluator( (SheetFormulaParser) null );
		// Raw mode turns off name resolution and evaluation, and cooked mode turns both on.
		parser.clear();
		parser.setRawMode( raw );
		parser.setResolveNames( !raw );
		parser.setEvaluate( !raw );
		return parser;
	}

	public void releaseEvaluator( SheetFormulaParser parser )
	{
		// The parser is cleared before it goes back in the pool, so the caller must not use it again.
		parser.clear();
		poolEvaluator( parser );
	}

	public SheetCursor createCursor()
	{
		return new DefaultSheetCursor( this );
	}

	/**
	 * With null takes a parser from the pool (or creates one) and returns it;
	 * otherwise puts the given parser back into the pool and returns null.
	 */
	protected synchronized SheetFormulaParser poolEvaluator( SheetFormulaParser parser )
	{
		// The pool is a linked list through the parsers' next links. With null, the method pops a
		// parser or creates one when the pool is empty. Otherwise it pushes the given parser and
		// returns null.
		if( parser == null )
		{
			SheetFormulaParser pooled = parserPool;
			if( parserPool == null )
			{
				pooled = new SheetFormulaParser( this );
			}
			else
			{
				parserPool = parserPool.getParent();
			}

			return pooled;
		}

		parser.setParent( parserPool );
		parserPool = parser;
		return null;
	}

	void computeValues( FormulaChain s, Cell column, int index, double[] values )
			throws SheetException
	{
		StatCalculator evaluator = new StatCalculator( this );
		// The calculator keeps the statistic of the function of the data field at the index.
		evaluator.initForRange( column, getCellRules().getDataItem( index ).getFunction() );
		// Frame indexes are renumbered before the rows are scanned, so the indexes are current
		// while the rows are evaluated.
		resetFrameIndexes();

		CellBuffer data = new CellBuffer();
		data.ensureSize( getFrameCellCount(), true );

		SheetModel model = getModel();
		for( int rowId = 0; rowId < model.getRowCount(); rowId++ )
		{
			for( int colId = model.getColumnCount(); --colId >= 0; )
			{
				Cell modelColumn = getModel().getColumn( colId );
				ItemField cell = modelColumn.getRowItem( rowId );
				data.set( modelColumn.getIndex(), cell );
			}

			if( validateRow( data ) )
			{
				evaluator.accumulate( s.getCell().getRowItem( rowId ).getOrdinal(), 0, rowId );
			}
		}

		// Derived items get their totals condition only when the cell's source chain is not an
		// array formula.
		if( (model.getTotalsCount() > 0)
				&& !(s.getSourceLink().getChain().getCell() instanceof FormulaCell) )
		{
			Cell cell = s.getCell();
			CellCondition condition = CellCondition.create( model, false, true );
			ConditionTerm term = new ConditionTerm( condition, column, true );
			term.setMode( 1 );
			condition.addTerm( term );

			RuleList.Binder binder = model.createBinder( this );
			for( int i = 0; i < cell.getItemCount(); i++ )
			{
				ItemField item = cell.getItem( i );
				if( item.isDerived() )
				{
					term.setItem( (DerivedItem) item );
					CellCondition bound = binder.bind( condition );
					// The condition table is disabled before each derived item's condition is
					// added.
					getCellRules().setEnabled( false );
					evaluator.evaluate( i, 0, bound, -1, s, 3 );
					term.resetAt( 0 );
				}
			}

			setSelectionChanged( false );
		}

		int count = s.getCell().getItemCount();
		Cell source = (s.getTargetLink() != null)
				? s.getTargetLink().getChain().getCell() : s.getCell();

		if( source instanceof FormulaCell )
		{
			FormulaHandler.ItemHandler block = ((FormulaCell) source).entries();
			for( int i = 0; i < count; i++ )
			{
				evaluator.recalcDependents( i, 0, block, null, 3 );
			}
		}

		for( int i = 0; i < count; i++ )
		{
			// values must hold at least one slot per item of the cell.
			values[i] = evaluator.getStatistic( i, 0,
					source.getIndex(), getCellRules().getDataItem( index ).getFunction(),
					s.getAggregation() );
		}
	}

	public void collectConditions( ConditionList collector, RangeBase range )
	{
		// Nothing is collected while the frame area has no first entry.
		if( getFrameRows().getEntry( 0 ) == null )
		{
			return;
		}

		Region region = getLayoutRegion();
		// A range covered entirely by the layout yields one condition for the whole sheet. A range
		// that only partly intersects asks each area.
		if( region.containsRect( range ) )
		{
			collector.add( CellCondition.forSheet( this ) );
		}
		else if( intersects( region, range ) )
		{
			primaryRows.collectConditions( collector, range );
			secondaryRows.collectConditions( collector, range );
			cellRules.collectConditions( collector, range );
			frameRows.collectConditions( collector, range );
		}
	}

	/**
	 * Throws when the model is no longer active.
	 */
	protected void checkActive()
			throws ActionException
	{
		if( isInactive() )
		{
			throw new ActionException( ActionException.ABORT );
		}
	}

	/**
	 * Returns whether a column header line is laid out, decided by the view
	 * state, the secondary rows and the condition count.
	 */
	protected boolean hasColumnHeader()
	{
		int fs = getCellRules().getConditionCount();

		int j = getSecondaryRows().size();

		// An editable view, or more than one secondary item, always gets a column header line.
		boolean b = viewState.isEditable() || (j > 1);
		if( !b )
		{
			if( getActiveHandler() == getSecondaryRows() )
			{
				b = (fs <= 1) && (j == 1);
			}
			else
			{
				b = (fs > 1) || (j > 0);
			}
		}

		return b;
	}

	//  Calls into the workbook's sheet controller.
	//
	protected boolean confirm( String title, String message )
	{
		return getBook().getController().askConfirmation( title, message );
	}

	protected boolean allowsLimitOverflow()
	{
		return getBook().getController().allowsOverflow();
	}

	protected boolean ignoresOverlap()
	{
		return getBook().getController().isOverlapIgnored();
	}

	protected void notifySelectionChanged()
			throws CellException
	{
		getBook().getController().fireRefresh( SheetEvents.RefreshKind.SELECTION );
	}

	protected void notifyLayoutChanged()
			throws CellException
	{
		getBook().getController().fireRefresh( SheetEvents.RefreshKind.LAYOUT );
	}

	protected void notifyRecalculated()
			throws CellException
	{
		getBook().getController().fireRecalculated( this );
	}

	/**
	 * Rebuilds the frame cells from the model's columns.
	 */
	public void rebuild( SheetModel b )
	{
		try
		{
			// The node list is reset and then refilled with one frame cell per model column.
			// Existing cells are reused where found. Errors are swallowed, leaving the rebuild
			// possibly partial.
			sheetBase.reset();
			setModel( b );

			Cell z;
			FormulaChain s;

			int j = getModel().getColumnCount();
			for( int i = 0; i < j; i++ )
			{
				z = getModel().getColumn( i );
				s = findFrameCell( z );

				if( s == null )
				{
					s = addSimpleFrameCell( z );
				}
				else
				{
					s.reset( false, true );
				}

				s.refresh();
			}

			// Compacting must come before renaming, so that renaming sees each column's final
			// cell.
			compactFrameCells();
			renameDuplicates();

			getCellRules().relink();
			markAllDirty();
		}
		catch(CellException ex)
		{
			;
		}
	}

	/**
	 * Copies the expanded and used state of the placed frame cells to
	 * their model columns.
	 */
	public void preload( SheetModel b )
	{
		int i;
		Cell z;

		setModel( b );
		int j = getModel().getColumnCount();
		for( i = 0; i < j; i++ )
		{
			z = getModel().getColumn( i );
			// Hidden columns and columns without a frame cell are skipped.
			if( z.isHidden() )
			{
				continue;
			}

			FormulaChain s = findFrameCell( z );
			if( s == null )
			{
				continue;
			}

			CellHandler bvri = s.getHandler();
			// Only cells placed outside the condition table pass their expanded state to the
			// model.
			if( (bvri != null) && (bvri != getCellRules()) )
			{
				z.setExpanded( !s.getCell().isCollapsed() );
			}

			if( !z.isUsed() )
			{
				if( s.getItemCount() > 0 )
				{
					z.setUsed( true );
				}
			}
		}
	}

	/**
	 * Removes orphaned frame cells and moves the others to the positions
	 * of their model columns.
	 */
	private void compactFrameCells()
			throws CellException
	{
		// After each swap chain or removal the scan restarts, because positions have changed. It
		// ends when a full pass finds every cell at its column's index.
		restart:
		while( true )
		{
			int i = getFrameCellCount();
			while( --i >= 0 )
			{
				FormulaChain s = getFrameCell( i );

				if( s.isOrphan() )
				{
					removeFrameCell( s );
					continue;
				}

				// The cell already sits at its model column's index.
				if( s.getCell().getIndex() == i )
				{
					continue;
				}

				// Swap cells until the one for position i is in place.
				//
				do
				{
					int index = s.getCell().getIndex();
					FormulaChain s2 = getFrameCell( index );
					// Each swap puts s at its target slot and brings the displaced cell to slot i.
					// The chain stops when slot i holds its own cell or an orphan is removed.
					sheetBase.set( index + 1, s );
					sheetBase.set( i + 1, s2 );

					if( s2.isOrphan() )
					{
						removeFrameCell( s2 );
						break;
					}

					s = s2;
				}
				while( s.getCell().getIndex() != i );

				continue restart;
			}

			sheetBase.compact();
			return;
		}
	}

	/**
	 * Gives duplicate frame cell names a numeric suffix.
	 */
	private void renameDuplicates()
	{
		StringSink n;
		FormulaChain s;

		int m = getFrameCellCount();
		for( int i = 0; i < m; i++ )
		{
			int length = 0;
			s = getFrameCell( i );

			// The first pass tries the bare name. Later passes try name2, name3 and so on, until
			// no other frame cell matches in the source's case-insensitive comparison.
			do
			{
				n = new StringSink(s.getName());

				if( length++ > 0 )
				{
					n.appendNumber( length );
				}

				int j;
				for( j = 0; j < m; j++ )
				{
					if( j == i )
					{
						continue;
					}

					FormulaChain s2 = getFrameCell( j );
					if( n.compare( getSource(), s2.getName(), true ) == 0 )
					{
						break;
					}
				}

				if( j < m )
				{
					continue;
				}

				// The name is changed only when a suffix was needed.
				if( length >= 2 )
				{
					s.setName( n );
				}

				break;
			}
			while( true );
		}
	}

	/**
	 * Drops the automatic items whose fields are stale.
	 */
	public void removeUnusedItems()
	{
		FormulaChain s;
		PivotItem r;
		for(int i = 0; i< getModel().getColumnCount(); i++)
		{
			// The frame cell index is taken from the model column index, one frame cell per
			// column.
			s = getFrameCell( i );

			int col = s.getItemCount();
			// The loop walks backward so that dropping an item does not skip the next one.
			for( int j = col; --j >= 0; )
			{
				r = s.getItem( j );
				ItemField field = r.getField();

				if( r.isAutomatic() && field.isStale() )
				{
					s.dropItem( r );
				}
			}
		}

		markAllDirty();
	}

	/**
	 * Called when a model column became a group.
	 */
	public void groupCreated( Cell z )
	{
		FormulaChain s;
		CellHandler bsid = null;

		try
		{
			Grouping bounds = z.getGrouping();

			if( bounds instanceof CellGroup )
			{
				s = findFrameCell( z );

				// Place the group with the handler of the first peer that has
				// one other than the frame area.
				//
				if( s.getHandler() == null )
				{
					Cell u = bounds.getHead();

					while( u != null )
					{
						bsid = findFrameCell( u ).getHandler();
						// Handler kind 3 is the frame area, so the group joins the first peer that
						// is placed in a row or condition area.
						if( (bsid != null) && ( bsid.getKind() != 3 ) )
						{
							break;
						}

						u = u.getGrouping().getNextSibling();
						bsid = null;
					}

					if( bsid != null )
					{
						bsid.moveNode( null, s, 0 );
					}
				}

				// Remove the frame cells of the group members.
				//
				for( Cell u = bounds.getNextMember(); u != null; u = u.getGrouping().getNextMember() )
				{
					removeFrameCell( findFrameCell( u ) );
				}
			}
		}
		catch(CellException ex)
		{
			;
		}
	}

	/**
	 * Called when a group of the model column was removed.
	 */
	public void groupRemoved( Cell z )
	{
		FormulaChain s;
		CellHandler h;

		try
		{
			Grouping bounds = z.getGrouping();

			if( bounds instanceof CellGroup )
			{
				h = findFrameCell( z ).getHandler();

				// The members return to the group's handler unless the group was unplaced or in
				// the frame area.
				if( (h != null) && (h.getKind() != 3))
				{
					for( Cell u = bounds.getNextMember(); u != null; u = u.getGrouping().getNextMember() )
					{
						h.moveNode( null, findFrameCell( u ), 0 );
					}
				}

				markAllDirty();
			}
			else if( bounds != null )
			{
				Cell buddy = bounds.getNextMember();

				if( buddy != null )
				{
					s = findFrameCell( z );
					FormulaChain s3 = findFrameCell( buddy );

					h = s3.getHandler();
					// When the buddy is not in a spill row area, it takes the removed group cell's
					// place in that cell's handler.
					if( !(h instanceof SpillRange) )
					{
						CellHandler own = s.getHandler();

						if( own != null )
						{
							own.moveNode( h, s3, own.indexOf( s ) );
							s3.invalidate();
						}
					}
				}
			}
		}
		catch(CellException ex)
		{
			;
		}

	}

	/**
	 * Moves the column's frame cell position to the frame cell of its new
	 * parent when neither parent nor replacement is placed.
	 */
	public void parentReplaced( Cell z )
	{
		z.getGrouping();
		FormulaChain s = findFrameCell( z );
		s.getHandler();

		Cell u = z.getParent();
		if( u == null )
		{
			return;
		}

		// Nothing moves when the parent is already placed.
		if( findFrameCell( u ).getHandler() != null )
		{
			return;
		}

		s.getPosition();
		FormulaChain cell = findFrameCell( z );
		CellHandler d = cell.getHandler();

		Cell parent = z.getParent();
		Cell u2;
		if( !parent.isGroup() )
		{
			u2 = parent;
		}
		else
		{
			// A group parent is replaced by its first member after the head, when it has one.
			Cell next = parent.getGrouping().getNextMember();
			u2 = (next != null) ? next : parent;
		}

		FormulaChain replacement = findFrameCell( u2 );
		if( (d == null) || (replacement.getHandler() != null) )
		{
			return;
		}

		try
		{
			// The position is read before detaching, so the replacement takes the same slot.
			int marker = cell.getPosition();
			d.detachNode( cell );
			d.moveNode( null, replacement, marker );
		}
		catch(CellException ex)
		{
			;
		}
	}

	/**
	 * Returns the format of a frame cell. For an array formula this is the
	 * one format shared by the referenced cells, else the workbook default.
	 */
	protected StringSink getFormat(FormulaChain s)
	{
		if( !s.isArray() )
		{
			return s.getFormat();
		}

		StringSink fallback = getBook().getNormalFormat().pattern;
		ParsedItem.ItemArray refs = ((FormulaCell)s.getCell()).entries()
				.getItems();
		StringSink found = null;

		for( int j = 0; j < refs.size(); j++ )
		{
			ParsedItem ref = (ParsedItem) refs.get( j );
			if( ref.isConstant() )
			{
				continue;
			}

			// Refs point at model columns, and the column index doubles as the frame cell index.
			StringSink fh = getFrameCell( ref.getTarget().getIndex() ).getFormat();

			// Formats that are missing or equal to the workbook default are ignored.
			if( (fh == null) || (fh == fallback) )
			{
				continue;
			}

			if( found == null )
			{
				found = fh;
			}
			else if( found != fh )
			{
				found = fallback;
				break;
			}
		}

		return (found != null) ? found
				: fallback;
	}

	protected void setColumnOrder( int[] columns )
	{
		getSecondaryRows().applyColumnOrder( columns );
	}

	/**
	 * Returns the Worksheet of a format view record.
	 */
	public static Worksheet fromRecord( CellRecord k )
	{
		// The record must be a format view. A null record gives null.
		return (k != null) ? ((FormatView) k).owner()
				: null;
	}

	protected boolean isInactive()
	{
		return !getModel().isActive();
	}

	/**
	 * Applies the pending work, ignoring errors.
	 */
	public void update()
	{
		try
		{
			applyPending();
		}
		catch(CellException ex)
		{
			;
		}
	}

	/**
	 * Gets the handle for this Worksheet, created on first use.
	 *
	 * @see WorksheetHandle
	 */
	public ActionHandle getHandle()
	{
		if( handle == null )
		{
			handle = new WorksheetHandle();
		}

		return handle;
	}

	/**
	 * Gets the Worksheet for a WorksheetHandle.
	 *
	 * @param handle action handle
	 * @return Worksheet
	 */
	public static Worksheet fromHandle(ActionHandle handle)
	{
		// The handle must be a WorksheetHandle or a ClassCastException follows.
		return ((WorksheetHandle) handle).owner();
	}

	// -------------------------------------------------------------------------
	//  The areas and fields as the rest of the pivot code reaches them.
	// -------------------------------------------------------------------------

	/**
	 * The column axis: the data area and the summary calculator read its lines as the columns
	 * (x) of the data body.
	 */
	public SpillRange primaryRows()
	{
		return secondaryRows;
	}

	/**
	 * The row axis: its lines are the rows (y) of the data body.
	 */
	public SpillRange secondaryRows()
	{
		return primaryRows;
	}

	public PivotTable frameRows()
	{
		return frameRows;
	}

	/**
	 * The data body of the sheet as the selection and the summary calculator see it.
	 */
	public RangeSelection cellRules()
	{
		return cellRules;
	}

	/**
	 * The frame area, which holds the page fields.
	 */
	public PivotTable getPendingCell()
	{
		return frameRows;
	}

	public SpillRange getFirstAxis()
	{
		return primaryRows;
	}

	public SpillRange getSecondAxis()
	{
		return secondaryRows;
	}

	public SpillRange getFirstHandler()
	{
		return primaryRows;
	}

	public SpillRange getSecondHandler()
	{
		return secondaryRows;
	}

	public PivotTable getThirdHandler()
	{
		return frameRows;
	}

	/**
	 * The axis (1 rows, 2 columns) as its area.
	 */
	public ArrayBase getSpill( short axis )
	{
		return (axis == 1) ? primaryRows : secondaryRows;
	}

	public SpillRange getLines( boolean rowAxis )
	{
		return rowAxis ? primaryRows : secondaryRows;
	}

	public SpillRange getRowFields()
	{
		return primaryRows;
	}

	public SpillRange getColumnFields()
	{
		return secondaryRows;
	}

	public PivotTable getPageFields()
	{
		return frameRows;
	}

	/**
	 * The axis the values field is on: the columns unless it was put on the rows.
	 */
	public SpillRange getDataAxis()
	{
		CellHandler h = getRootEntry().getHandler();
		return (h == primaryRows) ? primaryRows : secondaryRows;
	}

	/**
	 * Puts the values field on the axis (1 rows, 2 columns) when it stands on the other one; a
	 * values field on no axis (a single data field) stays off them, as the area lists give it.
	 */
	public void setDataAxis( short axis )
	{
		SpillRange to = (axis == 1) ? primaryRows : secondaryRows;
		SpillRange from = (axis == 1) ? secondaryRows : primaryRows;
		if( getRootEntry().getHandler() == from )
		{
			from.removeField( getRootEntry() );
			to.addField( getRootEntry() );
		}
	}

	/**
	 * The position of the values field on its axis.
	 */
	public void setDataPosition( short position )
	{
		dataPosition = position;
	}

	public int getDataPosition()
	{
		return dataPosition;
	}

	public RangeSelection getDataFields()
	{
		return cellRules;
	}

	public RangeSelection.SelectionView getDataField()
	{
		return getRootEntry();
	}

	public java.util.List<DataItem> getDataItems()
	{
		java.util.ArrayList<DataItem> list = new java.util.ArrayList<DataItem>();
		for( int i = 0; i < cellRules.getValueCount(); i++ )
		{
			list.add( cellRules.getDataItem( i ) );
		}
		return list;
	}

	/**
	 * True when some data field summarizes the field.
	 */
	public boolean usesAsData( FormulaChain field )
	{
		return cellRules.indexOf( field ) >= 0;
	}

	// Fields of the sheet by their cache field index.

	public int getFieldCount()
	{
		return getFrameCellCount();
	}

	public FormulaChain getField( int index )
	{
		return getFrameCell( index );
	}

	public FormulaChain getPivotField( int index )
	{
		return getFrameCell( index );
	}

	public FormulaChain getChain( int index )
	{
		return getFrameCell( index );
	}

	public FormulaChain getChainAt( int index )
	{
		return getFrameCell( index );
	}

	public FormulaChain chainAt( int index )
	{
		return getFrameCell( index );
	}

	public int getChainCount()
	{
		return getFrameCellCount();
	}

	public FormulaChain getChain( Cell z )
	{
		return findFrameCell( z );
	}

	public FormulaChain lookupField( Cell z )
	{
		return findFrameCell( z );
	}

	public int getFormulaCount()
	{
		return getFrameCellCount();
	}

	public FormulaChain getFormula( int index )
	{
		return getFrameCell( index );
	}

	/**
	 * The index of the field with the name, or -1.
	 */
	public int findField( StringSink name )
	{
		return indexOfName( name );
	}

	public int findField( com.mirafen.collation.TextBuffer name )
	{
		return indexOfName( new StringSink( name.toString() ) );
	}

	/**
	 * The conditions of the calculated items of the sheet's cache: while there are any, the fields
	 * take no custom subtotals.
	 */
	public java.util.List<CellCondition> getFieldList()
	{
		java.util.ArrayList<CellCondition> list = new java.util.ArrayList<CellCondition>();
		for( int i = 0; i < getModel().getObjectCount(); i++ )
		{
			list.add( getModel().getObject( i ) );
		}
		return list;
	}

	/**
	 * Adds the pivot field of the cache field at the index, with its item count and name, as read
	 * from a file.
	 */
	public FormulaChain addField( int index, int itemCount, StringSink name )
	{
		// the items are added one by one after it (addItem): the field starts with none, not with
		// itemCount empty places
		FormulaChain s = (index < getFrameCellCount()) ? getFrameCell( index )
				: addFrameCell( index, 0, name );
		return s;
	}

	/**
	 * The number of fields, which the formulas of calculated items refer to by index.
	 */
	public int getRowCount()
	{
		return dataRow;
	}

	public int getColumnCount()
	{
		return dataColumn;
	}

	public boolean hasSecondary()
	{
		return secondaryRows.size() > 0;
	}

	public SheetFormulaParser acquireParser( boolean raw )
	{
		return acquireEvaluator( raw );
	}

	public void releaseParser( SheetFormulaParser parser )
	{
		releaseEvaluator( parser );
	}

	// -------------------------------------------------------------------------
	//  Layout places.
	// -------------------------------------------------------------------------

	public int getFirstDataRow()
	{
		return dataRow;
	}

	public int getFirstDataColumn()
	{
		return dataColumn;
	}

	public int getFirstRow()
	{
		return dataRow;
	}

	public int getFirstCol()
	{
		return dataColumn;
	}

	public int getLastRow()
	{
		return bounds.getBottom();
	}

	public int getTopIndex()
	{
		return dataRow;
	}

	public int getLeftIndex()
	{
		return dataColumn;
	}

	public void setFirstDataRow( int row )
	{
		setDataRow( row );
	}

	public void setFirstDataColumn( int column )
	{
		setDataColumn( column );
	}

	public void setFirstHeaderRow( int row )
	{
		setHeaderRow( row );
	}

	public void setArea( int top, int left, int bottom, int right )
	{
		setBoundsTo( top, left, bottom, right );
	}

	public Range getRange()
	{
		return bounds;
	}

	public Range anchorRange()
	{
		return bounds;
	}

	/**
	 * What a cell of the data area stands for, as GETPIVOTDATA names it (EditHost writes the
	 * reference of a pointed-at pivot cell with it).
	 */
	public com.mirafen.biff.pivot.PivotDataRef dataRef()
	{
		return new DataRef();
	}

	/**
	 * The data field and the row and column field items of the data cell last located: the lines
	 * of the two axes at the cell give the item of each field level; the values level (or the only
	 * data field) gives the data field. Total levels name no item.
	 */
	private final class DataRef implements com.mirafen.biff.pivot.PivotDataRef
	{
		private final java.util.ArrayList<FormulaChain> fields = new java.util.ArrayList<FormulaChain>();
		private final java.util.ArrayList<PivotItem> items = new java.util.ArrayList<PivotItem>();
		private DataItem data;
		private boolean unordered;

		public void locate( int row, int col )
		{
			fields.clear();
			items.clear();
			data = null;
			unordered = false;
			if( !addLine( getPrimaryRows(), row - dataRow ) || !addLine( getSecondaryRows(), col - dataColumn ) )
			{
				data = null;
				return;
			}
			RangeSelection rules = getCellRules();
			if( data == null && rules.getConditionCount() == 1 )
			{
				data = rules.rangeAt( 0 );
			}
		}

		/**
		 * Adds the named items of the axis line at the index; false when no line is there. An axis
		 * without fields has one line.
		 */
		private boolean addLine( SpillRange axis, int index )
		{
			if( axis.size() == 0 )
			{
				return index == 0;
			}
			if( index < 0 || index >= axis.countItems() )
			{
				return false;
			}
			ChainNode node = axis.getItem( index );
			if( node.getKind() == 14 || node.isMarked() )
			{
				unordered = true;
			}
			for( int level = 0; level < axis.size() && level < node.getLevelCount(); level++ )
			{
				Slot slot = node.getItem( level );
				ArrayBase.Cell cell = axis.getCell( level );
				if( cell.isLocked() )
				{
					if( slot instanceof DataItem )
					{
						data = (DataItem) slot;
					}
				}
				else if( slot instanceof PivotItem && !((PivotItem) slot).isAutomatic()
						&& (node.isFullDepth() || level < node.getCol()) && cell instanceof FormulaChain )
				{
					fields.add( (FormulaChain) cell );
					items.add( (PivotItem) slot );
				}
				else if( slot != null && !(slot instanceof PivotItem) )
				{
					unordered = true;
				}
			}
			return true;
		}

		public StringSink dataField()
		{
			return data != null ? data.getLabel( true ) : null;
		}

		public int fieldCount()
		{
			return fields.size();
		}

		public boolean isUnordered()
		{
			return unordered;
		}

		public StringSink fieldName( int index )
		{
			return fields.get( index ).getCell().getName();
		}

		public com.mirafen.collation.FormulaValue itemValue( int index )
		{
			CellValue value = items.get( index ).getField();
			com.mirafen.collation.FormulaValue result = new com.mirafen.collation.FormulaValue();
			if( value == null || value.isEmpty() )
			{
				return result;
			}
			if( value.isError() )
			{
				result.setError( value.getErrorCode() );
			}
			else if( value.isBoolean() )
			{
				result.setBoolean( value.getNumber() != 0 );
			}
			else if( value.isNumeric() )
			{
				result.setNumber( value.getNumber() );
			}
			else
			{
				result.setText( value.getText( getCollationSource() ) );
			}
			return result;
		}

		public boolean isDateField( int index )
		{
			return items.get( index ).getField() instanceof DateValue;
		}
	}

	public boolean containsCell( int row, int col )
	{
		return bounds.containsCell( row, col );
	}

	public boolean covers( RangeBase r )
	{
		return bounds.overlaps( r );
	}

	/**
	 * The range the sheet's labels were last written to.
	 */
	public void setRangeRef( Range range )
	{
		rangeRef.assignFrom( range );
	}

	public Range getRangeRef()
	{
		return rangeRef;
	}

	/**
	 * The areas of the axis (1 rows, 2 columns, 3 page fields) as the pointer tools search them.
	 */
	public CursorPosition positionAt( short axis )
	{
		return new CursorPosition( this, axis );
	}

	public CursorPosition getFieldRows( short axis )
	{
		return positionAt( axis );
	}

	/**
	 * The areas of the kind of condition (16 the label areas of the axes) as ranges.
	 */
	public RangeSource getRangeSource( short kind )
	{
		return new RangeSource( this, kind );
	}

	// -------------------------------------------------------------------------
	//  Options read from files.
	// -------------------------------------------------------------------------

	public boolean hasRowGrandTotal()
	{
		return rowGrand;
	}

	public boolean hasColumnGrandTotal()
	{
		return columnGrand;
	}

	public void setRowGrandTotals( boolean b )
	{
		rowGrand = b;
	}

	public void setColumnGrandTotals( boolean b )
	{
		columnGrand = b;
	}

	public void setApplyNumberFormat( boolean b )
	{
		applyFlags = b ? applyFlags | 1 : applyFlags & ~1;
	}

	public void setApplyFont( boolean b )
	{
		applyFlags = b ? applyFlags | 2 : applyFlags & ~2;
	}

	public void setApplyAlignment( boolean b )
	{
		applyFlags = b ? applyFlags | 4 : applyFlags & ~4;
	}

	public void setApplyBorder( boolean b )
	{
		applyFlags = b ? applyFlags | 8 : applyFlags & ~8;
	}

	public void setApplyPattern( boolean b )
	{
		applyFlags = b ? applyFlags | 16 : applyFlags & ~16;
	}

	public void setApplySize( boolean b )
	{
		applyFlags = b ? applyFlags | 32 : applyFlags & ~32;
	}

	public int getApplyFlags()
	{
		return applyFlags;
	}

	public void setName( StringSink name )
	{
		setTitle( name );
	}

	public void setPageLayout( int rows, int columns )
	{
		setPendingCounts( rows, columns );
	}

	public void setAcrossPageLayout( boolean b )
	{
		setPageFieldsAcross( b );
	}

	public void setPageWrap( int wrap )
	{
		setPageFieldWrap( wrap );
	}

	public void setPageOverThenDown( boolean b )
	{
		setPageFieldsAcross( b );
	}

	public void setCompactLayout( boolean b )
	{
		viewState.setCompact( b );
	}

	public void setWizardEnabled( boolean b )
	{
		setEnableWizard( b );
	}

	public void setDrillDownEnabled( boolean b )
	{
		expandable = b;
	}

	public void setFieldDialogEnabled( boolean b )
	{
		setEnableFieldDialog( b );
	}

	public void setShowErrorString( boolean b )
	{
		setShowErrors( b );
	}

	public void setShowNullString( boolean b )
	{
		showNullString = b;
	}

	public void setSubtotalHiddenItems( boolean b )
	{
		setSubtotalHidden( b );
	}

	public void setShowDataSource( boolean b )
	{
		showDataSource = b;
	}

	public void setNullString( StringSink s )
	{
		nullString = s;
	}

	public void setErrorString( StringSink s )
	{
		errorString = s;
	}

	public void setTag( StringSink s )
	{
		tag = s;
	}

	public void setPageFieldStyle( StringSink s )
	{
		pageFieldStyleName = s;
	}

	public void setTableStyleName( StringSink s )
	{
		getTableStyle().setName( (s != null) ? s.toString() : null );
	}

	public void setVacatedStyle( StringSink s )
	{
		vacatedStyle = s;
	}

	public TableStyle getTableStyle()
	{
		return tableStyle;
	}

	/**
	 * 1 once the sheet was read from a file; a loaded sheet lays itself out again when refreshed.
	 */
	public void setLoadState( int state )
	{
		loadState = state;
	}

	public int getLoadState()
	{
		return loadState;
	}

	/**
	 * Lays the sheet out again from its fields, so that the areas of a table read from a file
	 * cover its loaded lines before the next recalculation clears them.
	 */
	public void updateLayout()
			throws CellException
	{
		applyLayout( false );
		markAllDirty();
	}

	public int getFormatCount()
	{
		return formats.size();
	}

	/**
	 * Adds a pivot-area format read from a file.
	 */
	public void addFormat( CellCondition rule )
	{
		formats.add( rule );
	}

	public CellCondition getFormat( int i )
	{
		return formats.get( i );
	}

	// -------------------------------------------------------------------------
	//  Captions.
	// -------------------------------------------------------------------------

	public CollationSource getCollationSource()
	{
		return getSource();
	}

	public CollationSource getCollation()
	{
		return getSource();
	}

	public CollationSource getContext()
	{
		return getSource();
	}

	private String caption( int id )
	{
		String s = Messages.of( getSource() ).getString( id );
		return (s != null) ? s : "";
	}

	public String getTotalFormat()
	{
		return caption( 1073741829 );
	}

	public String getEmptyFormat()
	{
		return caption( 1073741828 );
	}

	public String getLabelFormat()
	{
		return caption( 1073741848 );
	}

	public String getSingleFormat()
	{
		return caption( 1073741849 );
	}

	public String getFieldFormat()
	{
		return caption( 1073741832 );
	}

	public String getMultiFormat()
	{
		return caption( 1073741832 );
	}

	/**
	 * The caption of the summary function (0 sum to 10 varp).
	 */
	public String getLevelName( int function )
	{
		return caption( 1073741850 + Math.max( 0, Math.min( 10, function ) ) );
	}

	public String getFieldName( short function )
	{
		return getLevelName( function );
	}

	public StringSink getBlankLabel()
	{
		return blankLabel;
	}

	public void setBlankLabel( StringSink label )
	{
		blankLabel = label;
	}

	public StringSink getDefaultBlankLabel()
	{
		return new StringSink( caption( 1073741826 ) );
	}

	/**
	 * The sheet as the field set whose default name a field may not take.
	 */
	public Worksheet getFieldSet()
	{
		return this;
	}

	public StringSink getDefaultName()
	{
		return new StringSink( caption( 1073741824 ) );
	}

	/**
	 * The text a blank page field cell shows.
	 */
	public StringSink getFillText()
	{
		return new StringSink( caption( 1073741827 ) );
	}

	public boolean showsHiddenItems()
	{
		return showsHidden;
	}

	public void setShowsHiddenItems( boolean b )
	{
		showsHidden = b;
	}

	// -------------------------------------------------------------------------
	//  Styles.
	// -------------------------------------------------------------------------

	public StyleSource getStyleSource()
	{
		return styleSource;
	}

	public StyleSource getStyles()
	{
		return styleSource;
	}

	public StyleResolver getStyleResolver()
	{
		return new StyleResolver( this );
	}

	public Formatting getFormatting()
	{
		return formatting;
	}

	public boolean isOutlined()
	{
		return viewState.isOutline();
	}

	/**
	 * True when the column axis shows a header cell naming its fields.
	 */
	public boolean isNamed()
	{
		return fieldHeaders;
	}

	public int getBandStyle()
	{
		return getViewState().getStyleId();
	}

	// -------------------------------------------------------------------------
	//  State.
	// -------------------------------------------------------------------------

	public boolean hasRecords()
	{
		return getModel() != null && getModel().getRowCount() > 0;
	}

	public SheetModel getCache()
	{
		return getModel();
	}

	public int getCacheFieldCount()
	{
		return (getModel() != null) ? getModel().getColumnCount() : 0;
	}

	public void setInvalid( boolean b )
	{
		invalid = b;
	}

	public boolean isInvalid()
	{
		return invalid;
	}

	public void setDirty( boolean b )
	{
		dirty = b;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public boolean isEnabled()
	{
		return isVisible() && !invalid;
	}

	/**
	 * True when the sheet is locked against changes to its fields.
	 */
	public boolean isRestricted()
	{
		return isLocked() && isPageFieldsLocked();
	}

	/**
	 * Marks the layout to be recomputed.
	 */
	public void recalc()
	{
		markAllDirty();
	}

	public void markChanged()
	{
		markAllDirty();
	}

	public void markChanged( boolean all )
	{
		markDirty( all ? 65535 : 2 );
	}

	/**
	 * Computes the sheet again now.
	 */
	public void refresh()
	{
		try
		{
			markAllDirty();
			applyPending();
		}
		catch( CellException ex )
		{
			setInvalid( true );
		}
	}

	public void refreshAll()
	{
		refresh();
	}

	/**
	 * Drops what the sheet computed from its cache, so the next refresh reads the cache again.
	 */
	public void flushCache()
	{
		if( getModel() != null )
		{
			getModel().getCalculator().reset();
		}
		markAllDirty();
	}

	/**
	 * The copy of this sheet in the copy context, or the sheet itself when it is not copied.
	 */
	public Worksheet duplicate( CopyInfo info )
	{
		return (info != null) ? (Worksheet) info.resolve( this ) : this;
	}

	// -------------------------------------------------------------------------
	//  What the data area and its calculator read.
	// -------------------------------------------------------------------------

	/**
	 * The pivot-area rules of the sheet.
	 */
	public RuleList getRules()
	{
		return conditions;
	}

	/**
	 * The layout the values field is placed by.
	 */
	public ViewState getLayout()
	{
		return getViewState();
	}

	/**
	 * The values field.
	 */
	public RangeSelection.SelectionView getSelectionView()
	{
		return getRootEntry();
	}

	/**
	 * The caption pattern of a data field of the function (0 sum to 10 varp).
	 */
	public String getCacheKey( short function )
	{
		String pattern = com.mirafen.resources.pivot.text.PageCache.obtain( getCollationSource() )
				.getText( 0x4000001A + Math.max( 0, Math.min( 10, function ) ) );
		return (pattern != null) ? pattern : "";
	}

	/**
	 * The styles the data cells are written with.
	 */
	public StyleSource getRenderer()
	{
		return getStyleSource();
	}

	public CollationSource getCollationRules()
	{
		return getCollationSource();
	}

	/**
	 * True when empty data cells show the text of getNullStringSink() rather than nothing.
	 */
	public boolean isShowNullString()
	{
		return showNullString;
	}

	public StringSink getNullStringSink()
	{
		return nullString;
	}

	/**
	 * True when error cells show the text of getErrorStringSink() rather than the error.
	 */
	public boolean isShowErrorString()
	{
		return showErrors;
	}

	public StringSink getErrorStringSink()
	{
		return errorString;
	}

	/**
	 * The state of a pending refresh: the sheet itself.
	 */
	public Worksheet getRefreshState()
	{
		return this;
	}

	/**
	 * Queues a full recalculation.
	 */
	public void setPending( boolean pending )
	{
		if( pending )
		{
			markAllDirty();
		}
	}

	/**
	 * The pivot field of the cache field at the index.
	 */
	public FormulaChain fieldAt( int cacheIndex )
	{
		return getPivotField( cacheIndex );
	}

	/**
	 * The name of the values field.
	 */
	public StringSink getRoot()
	{
		StringSink name = getRootEntry().getName();
		return (name != null) ? name : dataCaption;
	}

	/**
	 * The kind of the area the values field is on (1 rows, 2 columns).
	 */
	public void setSource( short kind )
	{
		dataSource = kind;
	}

	public void setPosition( int position )
	{
		setDataPosition( (short) position );
	}

	/**
	 * The copy of the sheet in the copy context.
	 */
	protected Object getCopy( CopyInfo info )
	{
		return clone( info );
	}

	protected Object getCell( CopyInfo info )
	{
		return (info != null) ? clone( info ) : this;
	}

	public Object copyArea( CopyInfo info )
	{
		return getCopy( info );
	}

	private static boolean intersects( Region region, RangeBase range )
	{
		for( int i = 0; i < region.size(); i++ )
		{
			if( range.intersects( region.rangeAt( i ) ) )
			{
				return true;
			}
		}
		return false;
	}

	private short dataSource = 2;

	/**
	 * The options of the sheet: the sheet itself.
	 */
	public Worksheet getOptions()
	{
		return this;
	}

	/**
	 * True when data field captions are shown as they are, without the formats of the sheet.
	 */
	public boolean isRaw()
	{
		return !formatted;
	}

	/**
	 * The caption pattern of data fields of the function.
	 */
	public String getPrefix( short function )
	{
		return getCacheKey( function );
	}

	/**
	 * The protection of the sheet: the sheet itself.
	 */
	public Worksheet getProtection()
	{
		return this;
	}

	/**
	 * The number of parts of the pivot table that are locked.
	 */
	public int getLockCount()
	{
		int n = 0;
		boolean[] locks = { locked, rowLabelsLocked, columnLabelsLocked, dataLocked, pageFieldsLocked, totalsLocked };
		for( boolean b : locks )
		{
			if( b )
			{
				n++;
			}
		}
		return n;
	}

	/**
	 * The bounds of the data area, where the data fields' values are.
	 */
	public com.mirafen.collation.Bounds getDefaultBounds()
	{
		Range r = getCellRules().getArea();
		return new com.mirafen.collation.Bounds( r.getTop2(), r.getLeft(), r.getBottom(), r.getRight() );
	}

	/**
	 * The bounds of the data area for data fields of the (filtered) field.
	 */
	public com.mirafen.collation.Bounds getBoundsFor( FormulaChain field )
	{
		return getDefaultBounds();
	}

	/**
	 * The bounds of the data area for the data field at the index.
	 */
	public com.mirafen.collation.Bounds getBoundsAt( int index )
	{
		return getDefaultBounds();
	}

	private PivotView pivotView;

	/**
	 * The selection of the pivot table.
	 */
	public PivotView getPivotView()
	{
		if( pivotView == null )
		{
			pivotView = new PivotView( this );
		}
		return pivotView;
	}

	/**
	 * True when the page fields are laid out down the rows.
	 */
	public boolean isVertical()
	{
		return !isPageFieldsAcross();
	}

	/**
	 * The index of the field with the name, or -1.
	 */
	public int indexOfKey( StringSink name )
	{
		return findField( new com.mirafen.collation.TextBuffer( name.toString() ) );
	}

	/**
	 * The value of the data field (null: the only one) for the items the lookup names, as a
	 * formula operand: a number, or an error (#REF! when no data cell has those items).
	 */
	public com.mirafen.collation.Cell appendItems( DataItem field, ChainNode.Builder nodes, PivotItem.Array items )
	{
		com.mirafen.collation.Cell result = new com.mirafen.collation.Cell();
		CellValue value = getDataValue( field, nodes, items );
		if( (value == null) || (value == blankResult) )
		{
			result.setType( (short) 4 );
			result.value = 4;
		}
		else if( value.isError() )
		{
			result.setType( (short) 4 );
			result.value = value.getErrorCode();
		}
		else
		{
			result.setNumber( value.isNumeric() ? value.getNumber() : 0.0 );
		}
		return result;
	}

	/**
	 * Notes that the cell of the sheet changed: the layout is applied again.
	 */
	public void markCell( int row, int col )
	{
		markDirty( 1 );
	}

	/**
	 * True when an item may take the new name: no other item of the sheet's fields shows it.
	 */
	public boolean canRename( String oldName, String newName )
	{
		if( newName.equalsIgnoreCase( oldName ) )
		{
			return true;
		}
		StringSink name = new StringSink( newName );
		for( int i = 0; i < getFrameCellCount(); i++ )
		{
			if( getFrameCell( i ).findItem( new com.mirafen.collation.TextBuffer( newName ) ) >= 0 )
			{
				return false;
			}
		}
		return findField( new com.mirafen.collation.TextBuffer( name.toString() ) ) < 0;
	}

	// -------------------------------------------------------------------------
	//  GETPIVOTDATA.
	// -------------------------------------------------------------------------

	/**
	 * The grand total of the data field with the name.
	 */
	public CellValue lookup( StringSink name, com.mirafen.formula.CellRange ref )
	{
		return lookupValue( 0, name, new StringSink[0], new CellValue[0] );
	}

	/**
	 * The value of the data field with the name at the items named by the field and item pairs.
	 */
	public CellValue lookupFields( int count, StringSink name, StringSink[] names,
			com.mirafen.collation.Cell[] values )
	{
		CellValue[] items = new CellValue[count];
		for( int i = 0; i < count; i++ )
		{
			items[i] = toValue( values[i] );
		}
		return lookupValue( count, name, names, items );
	}

	private static CellValue toValue( com.mirafen.collation.Cell c )
	{
		CellValue v = new CellValue();
		if( c == null || c.isEmpty() )
		{
			return v;
		}
		if( c.isError() )
		{
			v.setError( c.getErrorCode() );
		}
		else if( c.isBoolean() )
		{
			v.setBoolean( c.getBoolean() );
		}
		else if( c.isNumber() )
		{
			v.setNumber( c.getNumber() );
		}
		else
		{
			v.setText( new StringSink( c.getText() ) );
		}
		return v;
	}

	private short dataPosition;
	private int applyFlags;
	private boolean showNullString;
	private boolean showDataSource;
	private StringSink nullString;
	private StringSink errorString;
	private StringSink tag;
	private StringSink pageFieldStyleName;
	private StringSink vacatedStyle;
	private StringSink blankLabel;
	private int loadState;
	private boolean showsHidden;
	private boolean invalid;
	private boolean dirty;
	private final Range rangeRef = new Range();
	private final TableStyle tableStyle = new TableStyle();
	private final StyleSource styleSource = new StyleSource( this );
	private final Formatting formatting = new Formatting();
	private final java.util.ArrayList<CellCondition> formats = new java.util.ArrayList<CellCondition>();

	/**
	 * The shared error value returned for every failed lookup or evaluation.
	 */
	private static CellValue blankResult = new CellValue();
	private static CellValue missingValue;
	private ChainNode.Builder lookupNodes;
	private PivotItem.Array lookupItems;
	private final StringSink scratchText;

	private final Range scratchRange;
	private final RangeSet ruleRanges;
	private SheetFormulaParser parserPool;
	private String defaultSheetName;
	private String defaultHeader;
	private String defaultFooter;
	private String xAxisLabel;
	private String yAxisLabel;
	private String zAxisLabel;
	private String[] headerTexts;
	private String[] labelTexts;
	private String unusedText;
	private String defaultText;

	private final StringSink baseTitle;

	private StringSink summaryLabel;
	private final Range usedRange;
	private final EventSink eventSink;

	private int pendingFlags;
	private boolean internalUpdate;
	private boolean selectionChanged;
	private boolean layoutChanged;
	private boolean updatingBounds;
	private boolean dirtyFlag = false;
	private final ModelHolder modelHolder = new ModelHolder( this );
	private final FormatView formatView;

	private final ValueView valueView;
	private final SpillRange primaryRows;
	private final SpillRange secondaryRows;
	private final PivotTable frameRows;

	private final RangeSelection cellRules;
	private final ChainNode.Builder sheetBase;
	private final ViewState viewState;
	private final Region layoutRegion;

	private RuleList conditions = new RuleList();
	private final Range bounds;
	private int headerRow;
	private int dataRow;
	private int dataColumn;

	private short activeAxis;
	private int activeIndex;
	private StringSink title;
	private boolean locked;
	private boolean visible;
	private boolean formatted;
	private boolean rowLabelsLocked;

	private boolean columnLabelsLocked;
	private boolean dataLocked;
	private boolean pageFieldsLocked;
	private boolean totalsLocked;
	private boolean labelsEnabled;
	private boolean showEmpty;

	private int pendingRowCount;
	private int pendingColCount;
	private StringSink pendingTop;
	private StringSink pendingLeft;
	private StringSink pendingLabel;
	private StringSink rowCaption;
	private StringSink columnCaption;
	private StringSink dataCaption;
	private boolean pageFieldsAcross;
	private boolean mergeLabels;
	private boolean repeatLabels;
	private int pageFieldWrap;
	private boolean autoFormat;
	private boolean preserveFormatting;
	private boolean subtotalHidden;
	private boolean expandable;
	private boolean suppressEvents;
	private boolean showHeaders;
	private boolean showGrandTotals;
	private boolean printTitles;
	private final Workbook book;
	private final Sheet2 canvas;
	private transient WorksheetHandle handle;

	/**
	 * Defaults to 3 levels.
	 */
	private int maxLevel = 3;
	private boolean rowGrand;
	private boolean columnGrand;
	private boolean fieldHeaders;
	private boolean showErrors;

	static
	{
		// Sets blankResult to error 4, the same code evaluate uses for a null result.
		blankResult.setError( (short) 4 );
	}

	/**
	 * Handle that refers to a Worksheet.
	 */
	public class WorksheetHandle
			implements ActionHandle
	{
		/**
		 * Throws when the sheet's model is no longer active.
		 */
		public void verify()
				throws ActionException
		{
			owner().checkActive();
		}

		/**
		 * Returns the workbook of this sheet.
		 *
		 * @return the workbook of this sheet.
		 */
		public Workbook getWorkbook()
		{
			return owner().getBook();
		}

		/**
		 * Returns the title of the sheet.
		 *
		 * @return the title of the sheet
		 */
		public String getSheetTitle()
		{
			return owner().getTitle().toString();
		}

		/**
		 * Returns the owning Worksheet.
		 *
		 * @return the owning Worksheet.
		 */
		public final Worksheet owner()
		{
			return Worksheet.this;
		}

		protected WorksheetHandle()
		{
		}
	}

	/**
	 * Typed list of item fields, one per frame cell.
	 */
	protected static class CellBuffer
			extends TypedList
	{
		private ItemField[] items;

		@Override
		public CellArray newInstance( CopyInfo copyinfo )
		{
			return new CellBuffer();
		}

		@Override
		protected void setElements( Object[] elements )
		{
			super.setElements( elements );
			items = (ItemField[]) elements;
		}

		protected CellBuffer()
		{
			super( ItemField.class );
		}

		/**
		 * Makes room for the values of the fields, one place a field.
		 */
		protected void ensureSize( int size, boolean exact )
		{
			resize( size, exact );
		}

		/**
		 * The value of the field at the index.
		 */
		protected Object getValue( int index )
		{
			return get( index );
		}
	}

	/**
	 * FormatView is the canvas region that covers the Worksheet's used range.
	 *
	 * @see ValueView
	 */
	public class FormatView
			extends SheetRegionBase
	{
		private boolean moving = false;

		/**
		 * Clones the owning sheet for the copy and returns the clone's view.
		 */
		@Override
		public CellArray newInstance(CopyInfo u)
		{
			CopyContext j = (CopyContext) u;

			// Copying the view clones the whole sheet. The clone is registered as a listener on
			// its canvas.
			Worksheet a = (Worksheet) Worksheet.this.clone( j );

			a.getCanvas().addListener( a );
			return a.formatView;
		}

		@Override
		public boolean removeProperty(short action)
		{
			// Only action 7 triggers a recalculation.
			return action == 7;
		}

		@Override
		public boolean hasProperty(short ra)
		{
			// Outside internal updates, only changes with bit 4 set are allowed.
			return (!internalUpdate) && (ra & 4) != 0;
		}

		/*
		 * Only internal changes are allowed, except the format change 4
		 * and the change 2 with detail 1.
		 */
		@Override
		public void addChange(CellRecord.Change change)
				throws com.mirafen.collation.SheetException
		{
			switch( change.getType() )
			{
			case 0:
				// Type 0 is allowed only with detail 4.
				if( change.getDetail() != 4 )
				{
					throw new com.mirafen.collation.SheetException(SheetException.READ_ONLY);
				}
				break;

			case 2:
				// Type 2 with any detail other than 1 falls through to the type 1 rule and is
				// allowed only during internal updates.
				if( change.getDetail() == 1 )
				{
					break;
				}

			case 1:
				if( !internalUpdate )
				{
					throw new com.mirafen.collation.SheetException(SheetException.READ_ONLY);
				}
				break;

			default:
				break;
			}

		}

		@Override
		public void redoChange(CellRecord.Change change)
				throws com.mirafen.collation.SheetException
		{
			throw new com.mirafen.collation.SheetException(SheetException.READ_ONLY);
		}

		public Worksheet owner()
		{
			return Worksheet.this;
		}

		/*
		 * Moves the sheet bounds so that they follow the view's top-left
		 * corner, leaving room for the page field rows.
		 */
		@Override
		protected void onAttach()
		{
			// Moves caused by updateBounds are ignored, so the view resizing itself does not move
			// the sheet.
			if( updatingBounds )
			{
				return;
			}

			moving = true;

			int height = Worksheet.this.getPendingRowCount();
			Range d = Worksheet.this.scratchRange;

			d.assignFrom(Worksheet.this.getBounds());
			// The bounds top follows the view top, below the page field rows and their gap row.
			// With the view at row 10 and 2 page rows, the bounds top becomes 13.
			d.shift(getTop2() + ((height != 0) ?
							(height + 1) : 0) - d.getTop2(),
					getLeft() - d.getLeft());

			Worksheet.this.setBounds( d );
			Worksheet.this.markDirty( 2 );
			moving = false;
		}

		/**
		 * The canvas removed the view: the sheet leaves the canvas with it.
		 */
		protected void onRemoved()
		{
			Worksheet.this.detach( false );
		}

		@Override
		public void setPosition(int top, int left)
		{
			super.setPosition(top, left);

			// The sheet bounds, the value view and the frame entries all move with this view.
			Worksheet.this.bounds.shift(top, left);

			Worksheet.this.valueView.setPosition(top, left);
			Worksheet.this.getFrameRows().updateEntries(top, left);
		}

		/**
		 * Returns the matching view of the copied sheet.
		 */
		@Override
		public CellRecord copyWith(CopyInfo u)
		{
			CopyContext j = (CopyContext) u;
			return ((Worksheet) Worksheet.this.getCopy( u )).formatView;
		}

		@Override
		public void clearRange(Sheet2 d, boolean clear)
		{
			// The value view leaves the canvas before the format view and rejoins after it.
			Worksheet.this.valueView.clearRange( d, clear );
			super.clearRange(d, clear);
		}

		@Override
		public void setRange(Sheet2 d, boolean clear)
		{
			super.setRange( d, clear );
			Worksheet.this.valueView.setRange( d, clear );
		}

		/**
		 * Takes the used range of the sheet as the view's bounds.
		 */
		void setArea(Range area)
		{
			setBounds2( area.getTop2(), area.getLeft(), area.getBottom(), area.getRight() );
		}

		protected FormatView( Sheet2 d )
		{
			// Starts with the sheet bounds as they are at construction time.
			super( d, Worksheet.this.bounds.getTop2(), Worksheet.this.bounds.getLeft(),
					Worksheet.this.bounds.getBottom(), Worksheet.this.bounds.getRight(),
					CellRecord.FLAG_FORMAT, 62 );
		}
	}

	// -------------------------------------------------------------------------
	//  Canvas region over the used range that routes edits to the handlers.
	// -------------------------------------------------------------------------

	protected class ValueView
			extends SheetRegionBase
	{
		public Worksheet owner()
		{
			return Worksheet.this;
		}

		/**
		 * Returns the matching view of the copied sheet.
		 */
		@Override
		public CellRecord copyWith(CopyInfo u)
		{
			return ((Worksheet) Worksheet.this.getCopy( u )).valueView;
		}

		/**
		 * Lets the handlers validate a move along one row or column.
		 */
		@Override
		public void notifyChanged(int top, int left, int bottom, int right, boolean overlap)
		{
			// Only moves along a single row or a single column are examined.
			if( ( top != bottom ) && ( left != right ) )
			{
				return;
			}

			if( Worksheet.this.valueView.containsCell( top, left ) )
			{
				// Moves with overlap set pass without asking the handlers. Otherwise the primary
				// rows, the secondary rows and the condition cells are asked in turn, and the
				// first handler that accepts the move ends the check.
				if( overlap )
				{
					return;
				}

				if( getPrimaryRows().validateMove( top, left, bottom, right ) )
				{
					return;
				}

				if( getSecondaryRows().validateMove( top, left, bottom, right ) )
				{
					return;
				}

				if( getCellRules().validateMove( top, left, bottom, right ) )
				{
					return;
				}
			}
		}

		@Override
		public boolean hasProperty(short ra)
		{
			return (!internalUpdate) && (super.hasProperty( ra ));
		}

		/**
		 * Takes the used range of the sheet as the view's bounds.
		 */
		void setArea(Range area)
		{
			setBounds2( area.getTop2(), area.getLeft(), area.getBottom(), area.getRight() );
		}

		/**
		 * Passes an edit of a cell to the handler of that cell.
		 */
		@Override
		public boolean setCellValue(int row, int col, EditorCellState editor,
							  boolean flag)
				throws CellException
		{
			if(Worksheet.this.valueView.containsCell(row,col))
			{
				CellHandler bvri = Worksheet.this.findHandler(row,col);
				if(bvri != null)
				{
					// Any edit routed to a handler queues a full recalculation.
					Worksheet.this.markAllDirty();
					return bvri.edit(row,col,editor);
				}
			}
			return false;
		}

		@Override
		public void redoChange(CellRecord.Change change)
				throws com.mirafen.collation.SheetException
		{
			throw new com.mirafen.collation.SheetException(SheetException.READ_ONLY);
		}

		protected ValueView( Sheet2 d )
		{
			super( d, Worksheet.this.bounds.getTop2(), Worksheet.this.bounds.getLeft(),
					Worksheet.this.bounds.getBottom(), Worksheet.this.bounds.getRight(),
					CellRecord.FLAG_VALUES, 255 );
		}
	}
}
