package com.mirafen.pivot;

/**
 * The place of a field in its pivot sheet as the selection code reads it: type 1 a row field, 2 a
 * column field, 3 a page field, 4 the data area, 0 not placed.
 */
public final class FieldDescriptor {
	private final SheetFormula field;

	FieldDescriptor(SheetFormula field) {
		this.field = field;
	}

	public int getType() {
		CellHandler h = field.getHandler();
		return h != null ? h.getKind() : 0;
	}

	public SheetFormula getField() {
		return field;
	}
}
