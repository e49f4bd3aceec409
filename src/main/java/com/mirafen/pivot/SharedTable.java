package com.mirafen.pivot;

import com.mirafen.biff.Formula;
import com.mirafen.biff.SheetRange;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * The formula of a calculated field or item as a cache keeps it: the compiled formula (or the
 * range its tokens refer to, as read) and the references it makes to fields and items.
 */
public abstract class SharedTable extends AbstractArray implements FormulaHandler {
	private final SheetRange range;
	private Formula formula;
	private final ParsedItem.ItemArray items;

	protected SharedTable(SheetRange range, ParsedItem.ItemArray items) {
		this.range = range;
		this.items = items != null ? items : new ParsedItem.ItemArray();
	}

	/**
	 * The compiled formula, or null when only its references are known.
	 */
	public Formula getFormula() {
		return formula;
	}

	public void setFormula(Formula formula) {
		this.formula = formula;
	}

	/**
	 * The range the formula's tokens refer to, as read from a cache stream, or null.
	 */
	public SheetRange getRange() {
		return range;
	}

	@Override
	public ParsedItem.ItemArray getItems() {
		return items;
	}

	public int getCount() {
		return items.size();
	}

	public ParsedItem getItem(int i) {
		return items.getItem(i);
	}

	/**
	 * Finds the fields and items of the references again in the cache.
	 */
	void relink(SheetModel model) {
		for (int i = 0; i < items.size(); i++) {
			items.getItem(i).resolve(model);
		}
	}

	@Override
	protected void copyState(CopyableValue source, CopyInfo info) {
		formula = ((SharedTable) source).formula;
		super.copyState(source, info);
	}

	/**
	 * The formula of a calculated field, linked to the field.
	 */
	public static class Linked extends SharedTable implements FormulaHandler.ItemHandler {
		private final ExtendedCell cell;

		public Linked(ExtendedCell cell, SheetRange range, ParsedItem.ItemArray items) {
			super(range, items);
			this.cell = cell;
		}

		@Override
		protected CellArray createCopy(CopyInfo info) {
			return new Linked(cell, getRange(), (ParsedItem.ItemArray) getItems().clone(info));
		}

		@Override
		public Cell getTarget() {
			return cell;
		}

		@Override
		public Cell getFormulaCell() {
			return cell;
		}

		@Override
		public int count() {
			return getCount();
		}

		@Override
		public ParsedItem itemAt(int index) {
			return getItem(index);
		}
	}

	/**
	 * The formula of a calculated item, owned by the condition that selects the item.
	 */
	public static class Owner extends SharedTable implements FormulaHandler.RangeHandler {
		public Owner(SheetRange range, ParsedItem.ItemArray items) {
			super(range, items);
		}

		@Override
		protected CellArray createCopy(CopyInfo info) {
			return new Owner(getRange(), (ParsedItem.ItemArray) getItems().clone(info));
		}

		@Override
		public Cell getTarget() {
			return null;
		}
	}
}
