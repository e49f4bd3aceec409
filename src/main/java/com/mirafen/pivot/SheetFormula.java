package com.mirafen.pivot;

import com.mirafen.biff.Workbook;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

/**
 * A field of a pivot sheet that shows in its layout: a pivot field, or a data field. It keeps the
 * number format it shows its values with and the flags of its place in the sheet.
 */
public abstract class SheetFormula extends FilterableField implements DataField {
	private StringSink format;
	private boolean generated;
	private short kindCode;
	private int value;
	private boolean pinned;

	protected SheetFormula(Worksheet worksheet, StringSink name) {
		super(worksheet, name);
	}

	/**
	 * The empty copy of the field for the copy context.
	 */
	protected abstract CellArray cloneFor(CopyInfo info);

	/**
	 * A data field lists no items of its own; the fields on the axes do.
	 */
	@Override
	public int getItemCount() {
		return 0;
	}

	@Override
	public SpanItem getItem(int index) {
		throw new IndexOutOfBoundsException(Integer.toString(index));
	}


	@Override
	protected CellArray createCopy(CopyInfo info) {
		return cloneFor(info);
	}

	@Override
	protected void copyState(CopyableValue source, CopyInfo info) {
		SheetFormula other = (SheetFormula) source;
		format = other.format != null ? new StringSink(other.format) : null;
		generated = other.generated;
		kindCode = other.kindCode;
		value = other.value;
		pinned = other.pinned;
		super.copyState(source, info);
	}

	public Workbook getBook() {
		return getWorksheet().getBook();
	}

	/**
	 * The collation of the sheet the field belongs to.
	 */
	public CollationSource getSheetCollation() {
		return getWorksheet().getCollationSource();
	}

	/**
	 * The sheet's source of per-field bounds.
	 */
	public Worksheet getSheetData() {
		return getWorksheet();
	}

	/**
	 * The field as the selection code describes it: its kind of place in the sheet.
	 */
	public FieldDescriptor getDescriptor() {
		return new FieldDescriptor(this);
	}

	/**
	 * The number format name the field shows its values with, or null for the default.
	 */
	public StringSink getFormat() {
		return format;
	}

	public void setFormat(StringSink format) {
		this.format = format;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	public short getKindCode() {
		return kindCode;
	}

	public void setKindCode(short kindCode) {
		this.kindCode = kindCode;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * True when the field has an item at the index.
	 */
	public boolean containsItem(int index) {
		return index >= 0 && index < getItemCount();
	}

	/**
	 * The object a change to the field is recorded under.
	 */
	public Object getIdentity() {
		return this;
	}

	/**
	 * The area the field covers, or null.
	 */
	protected Object getBounds() {
		return null;
	}

	/**
	 * Called when the sheet's layout was refreshed.
	 */
	protected void onRefresh() {
	}

	/**
	 * Lets the field put its decoration (a show-values-as setting) into effect on the sheet.
	 */
	protected void applyDecor(Worksheet sheet) {
	}

	/**
	 * The number of the field the data are taken from.
	 */
	protected int getSize() {
		return getIndex();
	}

	public String describe() {
		StringSink label = getLabel();
		return label != null ? label.toString() : "";
	}

	public boolean isReusable() {
		return false;
	}

	protected boolean isLocked() {
		return false;
	}

	protected boolean isFilled() {
		return true;
	}

	protected boolean isSelectable() {
		return true;
	}

	protected boolean isRotated() {
		return false;
	}

	protected boolean isVisibleInGrid() {
		return getHandler() != null;
	}

	/**
	 * The position of the source among the field's items, or -1.
	 */
	protected int indexOfTarget(ChangeSource source) {
		for (int i = getItemCount(); --i >= 0;) {
			if (getItem(i) == source) {
				return i;
			}
		}
		return -1;
	}

	boolean canPin() {
		return getHandler() != null;
	}

	void pin() {
		pinned = true;
	}

	void unpin() {
		pinned = false;
	}
}
