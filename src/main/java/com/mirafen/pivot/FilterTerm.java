package com.mirafen.pivot;

/**
 * A term of a report filter of a cache: the field it filters and the item it keeps (or drops when
 * inverted).
 */
public class FilterTerm {
	private final Cell field;
	private final CacheItem item;
	private final boolean inverted;
	private boolean disabled;

	public FilterTerm(Cell field, CacheItem item, boolean inverted) {
		this.field = field;
		this.item = item;
		this.inverted = inverted;
	}

	public Cell getField() {
		return field;
	}

	public boolean hasItem() {
		return item != null;
	}

	public CacheItem getItem() {
		return item;
	}

	public boolean isInverted() {
		return inverted;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * True when the record's item of the field passes the term.
	 */
	public boolean accepts(CacheItem recordItem) {
		if (disabled || item == null) {
			return true;
		}
		return (recordItem == item) != inverted;
	}
}
