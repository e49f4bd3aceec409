package com.mirafen.collation;

/**
 * A value that a workbook keeps in one of its shared tables: cells and styles refer to one copy
 * of equal values. The slot is the value's place in its table, -1 while it is in none.
 */
public abstract class ValueNode extends AbstractArray {
	private int slot = -1;

	protected ValueNode() {
	}

	/** the place of the value in its table, -1 when it is in none */
	public int getSlot() {
		return slot;
	}

	public void assignSlot(int slot) {
		this.slot = slot;
	}
}
