package com.mirafen.pivot;

import com.mirafen.collation.StringSink;

/**
 * A field whose items a filter can select: a pivot field, or a data field.
 */
public abstract class FilterableField extends BaseField implements CellEntry {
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

	public void setFilterFlags(int flags) {
		filterFlags = flags;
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

	@Override
	public RangeSource getHolder() {
		return new RangeSource(getWorksheet(), getHandler());
	}

	@Override
	public boolean isActive() {
		return filterFlags != 0 || option != 0;
	}

	@Override
	public boolean isBlock() {
		return option == 31;
	}

	@Override
	public boolean isSecondary() {
		return getHandler() != null && getHandler() == getWorksheet().getSecondaryRows();
	}

	@Override
	public boolean hasFlag(short f) {
		return option == f || (f >= 0 && f < 31 && (filterFlags & (1 << f)) != 0);
	}

	@Override
	public int getStateBits() {
		return filterFlags;
	}

	@Override
	public void resetState() {
		filterFlags = 0;
		option = 0;
	}

	@Override
	public SpanItem getItemFor(int index) {
		return getItem(index);
	}

	public void selectAllItems() {
		for (int i = getItemCount(); --i >= 0;) {
			getItem(i).select();
		}
	}
}
