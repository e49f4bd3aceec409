package com.mirafen.pivot;

import com.mirafen.biff.EditHost;
import com.mirafen.biff.SelectionList;
import com.mirafen.biff.SelectionModel;
import com.mirafen.biff.Grid;

/**
 * The pivot layer of a sheet's input: it makes the pointer tools that act on pivot sheets (select
 * labels, data or the whole table near their edges, step through items, drag fields) and holds
 * what they share.
 */
public class SheetContext implements GridContext, Pointer, PointerEvent {
	private final EditHost host;
	private final Grid view;
	private final SpillHost spillHost = new SpillHost(this);
	private final SelectionHandler selectionHandler = new SelectionHandler();

	transient DragHitTool dragHit;
	transient FillTargetFinder rowTarget;
	transient FillTargetFinder columnTarget;
	transient CellStepper rowStepper;
	transient CellStepper columnStepper;
	transient MatchCursor labelCursor;
	transient MatchCursor dataCursor;
	transient PivotDragTarget dragTarget;

	/**
	 * The tools are made once per context and reused for every pointer action.
	 */
	public SheetContext(EditHost host, Grid view) {
		this.host = host;
		this.view = view;
		dragHit = new DragHitTool(this);
		rowTarget = new FillTargetFinder(this, (short) 1);
		columnTarget = new FillTargetFinder(this, (short) 2);
		rowStepper = new CellStepper(this, (short) 1);
		columnStepper = new CellStepper(this, (short) 2);
		labelCursor = new MatchCursor(this, (short) 3);
		dataCursor = new MatchCursor(this, (short) 4);
		dragTarget = new PivotDragTarget(this);
		// the host's controller offers the pointer to them before its own cell tools
		host.addTool(dragTarget);
		host.addTool(dragHit);
		host.addTool(labelCursor);
		host.addTool(dataCursor);
		host.addTool(rowStepper);
		host.addTool(columnStepper);
		host.addTool(rowTarget);
		host.addTool(columnTarget);
	}

	public Grid getSheetView() {
		return view;
	}

	@Override
	public EditHost getWorkbook() {
		return host;
	}

	@Override
	public EditHost getBookView() {
		return getWorkbook();
	}

	@Override
	public EditHost getBook() {
		return getWorkbook();
	}

	@Override
	public SelectionModel getDocument() {
		return host.selection();
	}

	@Override
	public SheetContext getHost() {
		return this;
	}

	@Override
	public SheetContext getPainter() {
		return this;
	}

	@Override
	public SheetContext getView() {
		return this;
	}

	/**
	 * The editor of the pivot part of the sheet's selection.
	 */
	public RangeFormulaEditor getSelectionPanel() {
		SelectionList selection = view.getSelection();
		return selection != null ? selection.getPivotSelection() : null;
	}

	public SpillHost getSpillHost() {
		return spillHost;
	}

	public SelectionHandler getSelectionHandler() {
		return selectionHandler;
	}
}
