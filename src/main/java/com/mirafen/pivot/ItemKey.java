package com.mirafen.pivot;

/**
 * Names a field of a pivot sheet by the cache field it shows.
 */
public class ItemKey {
	private final Cell cacheField;

	public ItemKey(Cell cacheField) {
		this.cacheField = cacheField;
	}

	public Cell getCacheField() {
		return cacheField;
	}

	/**
	 * True when the field shows the key's cache field.
	 */
	public boolean matches(BaseField field) {
		return field instanceof FormulaChain && ((FormulaChain) field).getCell() == cacheField;
	}
}
