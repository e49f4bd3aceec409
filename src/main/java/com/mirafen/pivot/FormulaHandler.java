package com.mirafen.pivot;

/**
 * The formula of a calculated field or item: the references it makes to fields and items, and the
 * field it belongs to.
 */
public interface FormulaHandler {
	/**
	 * The references of the formula, in order.
	 */
	ParsedItem.ItemArray getItems();

	/**
	 * The field the formula belongs to, or null for the formula of a calculated item's condition.
	 */
	Cell getTarget();

	/**
	 * The formula of a calculated field.
	 */
	public interface ItemHandler extends FormulaHandler {
		int count();

		ParsedItem itemAt(int index);

		/**
		 * The calculated field whose values the formula makes.
		 */
		Cell getFormulaCell();
	}

	/**
	 * The formula of a calculated item: it belongs to the condition that selects the item.
	 */
	public interface RangeHandler extends FormulaHandler, CellCondition.ConditionHandler {
	}
}
