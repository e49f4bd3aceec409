package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.LabelFormatter;
import com.mirafen.resources.pivot.text.PageCache;

/**
 * A data field of a pivot sheet: it summarizes the values of its source field by its function
 * (0 sum, 1 count, 2 average, 3 max, 4 min, 5 product, 6 count numbers, 7 stddev, 8 stddevp,
 * 9 var, 10 varp) and may show them relative to a base field and item.
 */
public class DataItem extends PivotValue {
	/**
	 * Told when a data field a pivot field is linked to goes away.
	 */
	public abstract static class ReleaseHandler {
		public abstract void released(DataItem owner);
	}

	private int numberFormat;

	public DataItem(FormulaChain source, short function, int showAs, StringSink name) {
		super(source, function, showAs, name);
	}

	@Override
	public CellArray cloneFor(CopyInfo info) {
		return new DataItem((FormulaChain) getBase().copy(info), getKind(), getVariant(), getLabel());
	}

	/**
	 * The pivot field the data field summarizes.
	 */
	public FormulaChain getOwner() {
		return getBase();
	}

	public FormulaChain getParentItem() {
		return getBase();
	}

	/**
	 * The list of data fields the field belongs to.
	 */
	public DataFieldList getOwnerView() {
		return getWorksheet().getDataFields();
	}

	/**
	 * The position of the data field among the sheet's data fields.
	 */
	public int getSlot() {
		return getOwnerView().indexOfValue(this);
	}

	public short getFunction() {
		return getKind();
	}

	public FormulaChain getBaseField() {
		return getTarget();
	}

	public void setBaseField(FormulaChain field) {
		setTarget(field);
	}

	/**
	 * The base item for a relative display: -1 the previous item, -2 the next, 0 the item set by
	 * setBaseItem.
	 */
	public void setBaseItemIndex(int index) {
		setDepth(index);
	}

	public void setBaseItem(PivotItem item) {
		setAttach(item);
	}

	public int getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(int numberFormat) {
		this.numberFormat = numberFormat;
	}

	/**
	 * The caption of the data field: its name, or with full set the function's caption pattern
	 * filled with the source field's name.
	 */
	public StringSink getLabel(boolean full) {
		StringSink name = getLabel();
		if (name != null && !name.isEmpty()) {
			return name;
		}
		String field = getBase().getCaption();
		if (field == null) {
			field = "";
		}
		if (full) {
			String pattern = PageCache.obtain(getSheetCollation()).getText(0x4000001A + getKind());
			if (pattern != null && !pattern.isEmpty()) {
				return new StringSink(LabelFormatter.format(pattern, field));
			}
		}
		return new StringSink(field);
	}

	@Override
	public StringSink getValue() {
		return getLabel(true);
	}
}
