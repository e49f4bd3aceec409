package com.mirafen.pivot;

/**
 * A calculated field of a cache: a field without records of its own, whose values a formula
 * makes from the other fields.
 */
public class ExtendedCell extends Cell {
	private SharedTable.Linked shared;

	protected ExtendedCell(SheetModel sheet) {
		super(sheet, true);
	}

	public void bindShared(SharedTable.Linked table) {
		shared = table;
	}

	public SharedTable.Linked getSharedTable() {
		return shared;
	}

	@Override
	public boolean isFormula() {
		return true;
	}
}
