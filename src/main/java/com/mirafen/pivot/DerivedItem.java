package com.mirafen.pivot;

import com.mirafen.collation.StringSink;

/**
 * A calculated item of a field: an item whose values a formula makes from other items.
 */
public class DerivedItem extends CacheItem {
	private final SharedTable formula;

	public DerivedItem(StringSink name, SharedTable formula) {
		setText(name);
		this.formula = formula;
	}

	public SharedTable getFormula() {
		return formula;
	}

	@Override
	public boolean isCalculated() {
		return true;
	}
}
