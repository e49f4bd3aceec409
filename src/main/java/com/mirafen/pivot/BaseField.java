package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationException;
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
	private boolean flagged;
	private boolean active;

	protected BaseField(Worksheet worksheet) {
		this(worksheet, null);
	}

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
		flagged = other.flagged;
		super.copyState(source, info);
	}

	/**
	 * The empty copy of the field for the copy context.
	 */
	protected CellArray cloneFor(CopyInfo info) {
		return super.createCopy(info);
	}

	@Override
	protected CellArray createCopy(CopyInfo info) {
		return cloneFor(info);
	}

	// ---------------------------------------------------------------------------------------------
	// The field as an entry of an area
	// ---------------------------------------------------------------------------------------------

	/**
	 * The pivot sheet of the field.
	 */
	public Worksheet getSheet() {
		return worksheet;
	}

	/**
	 * The area the field is placed in, or null.
	 */
	public SelectionBase getOwnerSelection() {
		return handler instanceof SelectionBase ? (SelectionBase) handler : null;
	}

	void setOwnerSelection(SelectionBase owner) {
		handler = owner;
	}

	/**
	 * True for the field that only stands for the data fields on an axis and is not saved as a
	 * field of its own.
	 */
	protected boolean isTransient() {
		return false;
	}

	/**
	 * True for an entry of an axis that has no items of its own: the values field.
	 */
	public boolean isEmptyEntry() {
		return isTransient();
	}

	/**
	 * True for a data field.
	 */
	protected boolean isRangeKind() {
		return false;
	}

	/**
	 * True while the field feeds a data field.
	 */
	protected boolean isFlagged() {
		return flagged;
	}

	protected void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * Takes the field's new place into the pivot sheet: the sheet is laid out again.
	 */
	protected void applyChanges() throws CollationException, CellException {
		worksheet.markAllDirty();
	}

	/**
	 * The name the field is known by.
	 */
	public StringSink getKey() {
		return label;
	}

	/**
	 * The position the file records for the field: its index.
	 */
	public int getOrder() {
		return getIndex();
	}

	/**
	 * Makes the field's items current.
	 */
	protected void refreshAll() {
	}

	/**
	 * Takes what the field keeps of another pivot sheet from the sheet.
	 */
	protected void initFrom(Worksheet other) {
	}

	/**
	 * Clears the state of the field's items.
	 */
	protected void reset() {
	}

	protected boolean isRoot() {
		return false;
	}

	/**
	 * Forgets what the field kept of its header cell.
	 */
	public void clearState() {
		if (this instanceof ArrayBase.Cell) {
			((ArrayBase.Cell) this).release();
		}
	}

	/**
	 * True for a field that keeps its area when the layout moves fields: the values field.
	 */
	public boolean isFixed() {
		return isTransient();
	}

	protected boolean isReadOnly() {
		return false;
	}

	protected boolean isExpandable() {
		return false;
	}

	protected boolean isPersistent() {
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	// The field's items as parts of a selection
	// ---------------------------------------------------------------------------------------------

	/**
	 * The number of the field's items.
	 */
	protected int count() {
		return getItemCount();
	}

	protected int size() {
		return count();
	}

	/**
	 * The item at the position.
	 */
	protected Slot rawAt(int index) {
		SpanItem item = index >= 0 && index < count() ? getItem(index) : null;
		return item instanceof Slot ? (Slot) item : null;
	}

	/**
	 * The item at the position; Integer.MAX_VALUE gives the field's default item.
	 */
	public Slot entryAt(int index) {
		return index != Integer.MAX_VALUE ? rawAt(index) : getDefault();
	}

	/**
	 * The position of the item, or -1.
	 */
	protected int indexOfPart(Slot part) {
		int n = size();
		for (int i = 0; i < n; i++) {
			if (rawAt(i) == part) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The item standing for the whole field, or null.
	 */
	protected Slot getDefault() {
		return this instanceof ArrayBase.Cell ? ((ArrayBase.Cell) this).getAllItem() : null;
	}

	/**
	 * Selects the field's items in a pivot area.
	 */
	void activate() {
		active = true;
	}

	void deactivate() {
		active = false;
	}

	boolean isActive() {
		return active;
	}

	/**
	 * Selects items by the bits of the value; true when one was selected.
	 */
	public boolean toggleFlags(int value) {
		return false;
	}
}
