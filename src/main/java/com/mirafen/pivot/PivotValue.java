package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextBuffer;

/**
 * A data field as the layout places it: an item of the values field, one a data field, at the
 * data field's position.
 */
public class PivotValue extends DrawingObject implements Slot, CellRange {
	protected PivotValue(FormulaChain source, short function, int showAs, StringSink name) {
		super(source, function, showAs, name);
	}

	@Override
	public CellArray cloneFor(CopyInfo info) {
		return new PivotValue((FormulaChain) getBase().copy(info), getKind(), getVariant(), getLabel());
	}

	/**
	 * The pivot field whose values the data field summarizes.
	 */
	public FormulaChain getSourceField() {
		return getBase();
	}

	@Override
	public FormulaChain getHost() {
		return getBase();
	}

	@Override
	public int kind() {
		return getKind();
	}

	/**
	 * The caption of the data field as text.
	 */
	public TextBuffer getName() {
		return new TextBuffer(getValue().toString());
	}

	public void setLabel(TextBuffer text) {
		setLabel(new StringSink(text.toString()));
	}

	/**
	 * The caption of the data field: its own name, or the name of its source field.
	 */
	@Override
	public StringSink getValue() {
		StringSink label = getLabel();
		if (label != null && !label.isEmpty()) {
			return label;
		}
		StringSink caption = getBase().getRangeOrDefault();
		return new StringSink(caption != null ? caption.toString() : "");
	}

	// ---------------------------------------------------------------------------------------------
	// Slot
	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean isGroup() {
		return false;
	}

	@Override
	public boolean isValue() {
		return true;
	}

	@Override
	public boolean isDataItem() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public boolean isActive() {
		return getHandler() != null || getWorksheet().getDataFields().indexOfValue(this) >= 0;
	}

	/**
	 * Data fields sort by their position.
	 */
	@Override
	public int sortKey() {
		return getPosition();
	}

	@Override
	public void select() {
		pin();
	}

	@Override
	public void deselect() {
		unpin();
	}
}
