package com.mirafen.pivot;

import com.mirafen.collation.CellData;
import com.mirafen.collation.CollationSource;

/**
 * The grouping of a field that shows the groups of another field: its items follow the order of
 * that field's items.
 */
public class DerivedGrouping extends FieldGrouping {
	private final Cell template;

	public DerivedGrouping(Cell base, Cell template) {
		super(base);
		this.template = template;
	}

	/**
	 * The field whose item order the derived field follows.
	 */
	@Override
	public Cell getBaseCell() {
		return template;
	}

	@Override
	public CellValue lookup(CellData value, CollationSource source) {
		CellValue v = new CellValue();
		if (value.isNumber()) {
			v.setNumber(value.value);
		} else {
			v.setText(value.toText(source));
		}
		return template.findValue(v);
	}
}
