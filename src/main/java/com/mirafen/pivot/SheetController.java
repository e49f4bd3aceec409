package com.mirafen.pivot;

import java.util.ArrayList;

/**
 * The workbook's part in the life of its pivot sheets: it asks the user (through its listeners)
 * to confirm a change, says whether a table may grow past the sheet's limits or over other cells,
 * and passes on the refreshes and recalculations of the sheets.
 */
public class SheetController {
	/**
	 * Told what happens to the pivot sheets of the workbook.
	 */
	public interface Listener {
		/**
		 * Asks whether the change the message describes may go ahead.
		 */
		boolean confirm(String title, String message);

		void refreshed(SheetEvents.RefreshKind kind);

		void recalculated(Worksheet sheet);
	}

	private final ArrayList<Listener> listeners = new ArrayList<Listener>();
	private boolean overflowAllowed;
	private boolean overlapIgnored;
	private int revision;

	public SheetController() {
	}

	public void addListener(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * True when the listeners agree to the change; without listeners the change goes ahead.
	 */
	public boolean askConfirmation(String title, String message) {
		for (Listener l : new ArrayList<Listener>(listeners)) {
			if (!l.confirm(title, message)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when a pivot table that would go past the last row or column is cut at the limit.
	 */
	public boolean allowsOverflow() {
		return overflowAllowed;
	}

	/**
	 * True when a pivot table may be laid over cells that hold values.
	 */
	public boolean isOverlapIgnored() {
		return overlapIgnored;
	}

	public void fireRefresh(SheetEvents.RefreshKind kind) {
		for (Listener l : new ArrayList<Listener>(listeners)) {
			l.refreshed(kind);
		}
	}

	public void fireRecalculated(Worksheet sheet) {
		for (Listener l : new ArrayList<Listener>(listeners)) {
			l.recalculated(sheet);
		}
	}

	/**
	 * A pivot sheet left its canvas: the listeners lay their views out again.
	 */
	public void invalidate() {
		revision++;
		fireRefresh(SheetEvents.RefreshKind.LAYOUT);
	}

	/**
	 * The number of times a sheet left its canvas.
	 */
	public int getRevision() {
		return revision;
	}
}
