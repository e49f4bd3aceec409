package com.mirafen.pivot;

import com.mirafen.collation.StringSink;

/**
 * A field whose items a filter can select: a pivot field, or a data field.
 */
public abstract class FilterableField extends BaseField {
	private int filterFlags;
	private short option;

	protected FilterableField(Worksheet worksheet, StringSink label) {
		super(worksheet, label);
	}

	/**
	 * The axis the field is on, or null when it is not placed.
	 */
	public PivotAxis getAxis() {
		CellHandler h = getHandler();
		return h instanceof PivotAxis ? (PivotAxis) h : null;
	}

	public int getFilterFlags() {
		return filterFlags;
	}

	public void setFilterFlags(int flags) {
		filterFlags = flags;
	}

	public short getOption() {
		return option;
	}

	public void setOption(short option) {
		this.option = option;
	}

	/**
	 * Unselects every item, so a filter can select the ones it keeps.
	 */
	public void clearItemSelection() {
		for (int i = getItemCount(); --i >= 0;) {
			FieldItem item = getItem(i);
			if (item instanceof PivotItem) {
				((PivotItem) item).deselect();
			}
		}
	}

	public void selectAllItems() {
		for (int i = getItemCount(); --i >= 0;) {
			getItem(i).select();
		}
	}
}
