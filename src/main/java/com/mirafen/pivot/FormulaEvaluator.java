package com.mirafen.pivot;

/**
 * Tells which combinations of items the records of a cache hold, so an axis only adds lines for
 * calculated items under item combinations that have data.
 */
public class FormulaEvaluator {
	/**
	 * The item combinations of one pivot sheet's cache.
	 */
	public static class Scope {
		private final Worksheet sheet;
		private final SheetModel model;

		public Scope(Worksheet sheet, SheetModel model) {
			this.sheet = sheet;
			this.model = model;
		}

		public Worksheet getSheet() {
			return sheet;
		}

		/**
		 * True when a record holds the items of the slots from the first level to the level of the
		 * axis; calculated items, group slots and data values match any record.
		 */
		public boolean accepts(SpillRange axis, ChainNode.ItemList slots, int level) {
			int records = model.getRecordCount();
			for (int r = 0; r < records; r++) {
				if (matches(axis, slots, level, r)) {
					return true;
				}
			}
			return false;
		}

		private boolean matches(SpillRange axis, ChainNode.ItemList slots, int level, int record) {
			for (int i = 0; i <= level && i < slots.size(); i++) {
				Slot slot = slots.get(i);
				if (!(slot instanceof PivotItem) || slot.isGroup() || axis.getCell(i).isLocked()) {
					continue;
				}
				PivotItem item = (PivotItem) slot;
				CacheItem value = item.getCacheItem();
				if (item.isCalculated() || value == null) {
					continue;
				}
				Cell field = ((FormulaChain) axis.getCell(i)).getCacheField();
				CacheItem held = field.getRecordValue(record);
				if (held == null || held.getIndex() != value.getIndex()) {
					return false;
				}
			}
			return true;
		}
	}

	private FormulaEvaluator() {
	}
}
