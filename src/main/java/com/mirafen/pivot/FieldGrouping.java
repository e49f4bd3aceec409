package com.mirafen.pivot;

import com.mirafen.collation.CellData;
import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.CollationSource;

/**
 * The grouping a cache field takes part in, as the field's items see it: the base field whose
 * values are grouped, the format of group items and the group item of a value.
 */
public abstract class FieldGrouping extends Grouping {
	protected FieldGrouping(Cell head) {
		super(head);
	}

	/**
	 * The field whose values are grouped.
	 */
	public Cell getBaseCell() {
		return getHead();
	}

	/**
	 * The format the group items are shown with: the base field's format.
	 */
	public NumberFormat createFormat(ChainBase.Formats formats) {
		Cell base = getBaseCell();
		NumberFormat f = base != null ? base.getDefaultFormat() : null;
		return f != null ? f : formats.getDefaultFormat();
	}

	/**
	 * The group item the value falls in, or null.
	 */
	public abstract CellValue lookup(CellData value, CollationSource source);
}
