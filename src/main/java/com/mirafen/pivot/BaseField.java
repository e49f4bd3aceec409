package com.mirafen.pivot;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

/**
 * A field of a pivot sheet: a pivot field made from a cache field, a data field, or the data
 * field's label (the values field). A field sits in one area of the sheet at a time, its handler.
 */
public abstract class BaseField extends TargetField implements SourceField {
	private final Worksheet worksheet;
	private StringSink label;
	private CellHandler handler;
	private int position = -1;

	protected BaseField(Worksheet worksheet, StringSink label) {
		this.worksheet = worksheet;
		this.label = label;
	}

	public Worksheet getWorksheet() {
		return worksheet;
	}

	/**
	 * The name the field was given, or null for the name of its source.
	 */
	public StringSink getLabel() {
		return label;
	}

	public void setLabel(StringSink label) {
		this.label = label;
	}

	public void setCaption(StringSink caption) {
		setLabel(caption);
	}

	/**
	 * The area the field is placed in, or null when it is not placed.
	 */
	public CellHandler getHandler() {
		return handler;
	}

	protected void setHandler(CellHandler handler) {
		this.handler = handler;
	}

	/**
	 * The position of the field in its area, or -1.
	 */
	public int getPosition() {
		return position;
	}

	void setPosition(int position) {
		this.position = position;
	}

	@Override
	public int getIndex() {
		return position;
	}

	public abstract int getItemCount();

	public abstract SpanItem getItem(int index);

	/**
	 * The item a line of the layout shows where the field has no item of its own.
	 */
	public SpanItem blankItem() {
		return null;
	}

	/**
	 * True for the field of the data values.
	 */
	public boolean isDataField() {
		return false;
	}

	@Override
	protected boolean isFiltered() {
		return false;
	}

	@Override
	protected void copyState(CopyableValue source, CopyInfo info) {
		BaseField other = (BaseField) source;
		label = other.label != null ? new StringSink(other.label) : null;
		position = other.position;
		super.copyState(source, info);
	}
}
