package com.mirafen.pivot;

import com.mirafen.biff.CellStyle2;

/**
 * Holds back the refreshes of a pivot sheet while it writes its cells, when the sheet asks for
 * it, and gives the styles its cells get back after a clear.
 */
public class EventSink {
	private final Worksheet sheet;
	private boolean suppressed;
	private boolean selectionPending;
	private boolean layoutPending;

	public EventSink(Worksheet sheet) {
		this.sheet = sheet;
	}

	public boolean isSuppressed() {
		return suppressed;
	}

	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	/**
	 * Keeps a refresh back while suppressed; else passes it on.
	 */
	public void post(SheetEvents.RefreshKind kind) {
		if (suppressed) {
			if (kind == SheetEvents.RefreshKind.SELECTION) {
				selectionPending = true;
			} else {
				layoutPending = true;
			}
		} else {
			sheet.getBook().getController().fireRefresh(kind);
		}
	}

	/**
	 * Passes on the refreshes held back.
	 */
	public void flush() {
		boolean selection = selectionPending;
		boolean layout = layoutPending;
		selectionPending = false;
		layoutPending = false;
		if (layout) {
			sheet.getBook().getController().fireRefresh(SheetEvents.RefreshKind.LAYOUT);
		}
		if (selection) {
			sheet.getBook().getController().fireRefresh(SheetEvents.RefreshKind.SELECTION);
		}
	}

	/**
	 * The style the pivot sheet gives the cell.
	 */
	public CellStyle2 cellAt(int row, int column) {
		return sheet.getStyleSource().styleAt(row, column);
	}
}
