package com.mirafen.pivot;

/**
 * A calculated field as the summary calculator reads it: the references of its formula.
 */
public class FormulaCell extends ExtendedCell {
	public FormulaCell(SheetModel sheet) {
		super(sheet);
	}

	/**
	 * The formula's references; a field read without a formula has none.
	 */
	public FormulaHandler.ItemHandler entries() {
		SharedTable.Linked t = getSharedTable();
		if (t == null) {
			t = new SharedTable.Linked(this, null, null);
			bindShared(t);
		}
		return t;
	}
}
