package com.mirafen.pivot;

import java.util.ArrayList;

/**
 * The pivot table a sheet view shows and what is selected of it: the axis the selection is on and
 * the items selected there.
 */
public class PivotView {
	/**
	 * The items selected on one axis of a pivot table.
	 */
	public static class CellRanges {
		private SpillRange primary;
		private final ArrayList<PivotItem> items = new ArrayList<PivotItem>();

		public CellRanges() {
		}

		/**
		 * The axis the selection is on, or null.
		 */
		public SpillRange getPrimary() {
			return primary;
		}

		public void setPrimary(SpillRange axis) {
			primary = axis;
			items.clear();
		}

		public void add(PivotItem item) {
			items.add(item);
		}

		/**
		 * The selected item at the index, or null.
		 */
		public PivotItem itemAtIndex(int index) {
			return index >= 0 && index < items.size() ? items.get(index) : null;
		}

		public int size() {
			return items.size();
		}
	}

	private final Worksheet table;
	private final CellRanges view = new CellRanges();

	public PivotView(Worksheet table) {
		this.table = table;
	}

	public Worksheet getTable() {
		return table;
	}

	public CellRanges getView() {
		return view;
	}
}
