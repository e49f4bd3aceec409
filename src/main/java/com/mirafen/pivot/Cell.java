package com.mirafen.pivot;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;
import com.mirafen.text.TextBlock;
import com.mirafen.collation.NumberFormat;

import java.util.ArrayList;

/**
 * A field of a pivot cache (SheetModel). It holds the field's distinct items and, for every record
 * of the cache, either the position of the record's item (a header field, whose records refer to
 * shared items) or the record's own value (a plain field). A field may be grouped: its group
 * (a CellGroup) then maps the items of a base field onto the group items of this field.
 */
public class Cell extends PivotField implements CacheField, TargetType {
	/**
	 * Registered by a pivot field that shows this cache field; the field's items are rebuilt from
	 * the cache field when its revision changes.
	 */
	public interface Observer {
	}

	private final SheetModel sheet;
	private final boolean single;
	private StringSink name = new StringSink();
	private int index = -1;

	private final ArrayList<CacheItem> items = new ArrayList<CacheItem>();
	private int[] records = new int[16];
	private final ArrayList<CellValue> plainValues = new ArrayList<CellValue>();
	private int recordCount;

	private boolean header = true;
	private boolean leaf;
	private boolean summary = true;
	private boolean above;
	private boolean below;
	private boolean hidden;
	private boolean collapsed;
	private boolean locked;
	private boolean visible = true;
	private boolean dirty;
	private boolean enabled = true;
	private boolean startsOpen;
	private boolean endsOpen;
	private int level;
	private int rowNumber;

	private CellGroup group;
	private FieldGrouping grouping;
	private Cell parent;
	private int parentIndex = -1;
	private int groupItemCount;
	private CellLink link;
	private boolean bucketed;
	private CellValue.ValueList bucketCache;

	private boolean used;
	private boolean expanded = true;
	private boolean filtered;
	private boolean modified;
	private int revision;
	private NumberFormat defaultFormat;
	private final ArrayList<Observer> observers = new ArrayList<Observer>();

	protected Cell(SheetModel sheet, boolean single) {
		this.sheet = sheet;
		this.single = single;
		if (single) {
			header = false;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Identity
	// ---------------------------------------------------------------------------------------------

	public SheetModel getSheet() {
		return sheet;
	}

	@Override
	public int getIndex() {
		return index;
	}

	public int index() {
		return index;
	}

	void setIndex(int index) {
		this.index = index;
	}

	public StringSink getName() {
		return name;
	}

	/**
	 * The name the formulas of calculated fields and items refer to the field by.
	 */
	public StringSink getKey() {
		return name;
	}

	public StringSink getCaption() {
		return name;
	}

	/**
	 * The field name as the cache stream writes it.
	 */
	public StringSink getStyle() {
		return name;
	}

	public void setText(StringSink text) {
		name = text != null ? new StringSink(text) : new StringSink();
	}

	public boolean isSingle() {
		return single;
	}

	/**
	 * True for a calculated field, whose values come from a formula over other fields.
	 */
	public boolean isFormula() {
		return false;
	}

	public int getRevision() {
		return revision;
	}

	/**
	 * Marks the items changed, so the pivot fields showing this field rebuild their items; the
	 * items added before are taken with them (the field is no longer modified).
	 */
	public void refresh() {
		refresh(true);
	}

	/**
	 * Ends a new read of the field's records; only a change of the items (changed) makes the pivot
	 * fields rebuild them, so a read that finds the same items leaves their hidden state alone.
	 */
	public void refresh(boolean changed) {
		if (changed) {
			revision++;
		}
		modified = false;
		for (CacheItem item : items) {
			item.update();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Items
	// ---------------------------------------------------------------------------------------------

	/**
	 * The number of distinct items.
	 */
	public int size() {
		return items.size();
	}

	public int getValueCount() {
		return items.size();
	}

	public int getItemCount() {
		return items.size();
	}

	public int getEntryCount() {
		return items.size();
	}

	/**
	 * The items plus the group items of the group owned by this field.
	 */
	public int getTotalCount() {
		return items.size() + (group != null && group.getOwnerCell() == this ? groupItemCount : 0);
	}

	public CacheItem cellAt(int i) {
		return items.get(i);
	}

	public CacheItem getValue(int i) {
		return items.get(i);
	}

	public CacheItem getItem(int i) {
		return items.get(i);
	}

	public PivotElement getElement(int i) {
		return items.get(i);
	}

	/**
	 * The item at the given place of the display order: items by value, then the rest by kind.
	 */
	public CacheItem getItemByOrder(int order) {
		ArrayList<CacheItem> sorted = new ArrayList<CacheItem>(items);
		sorted.sort((a, b) -> a.compareValue(null, b, true, true));
		return sorted.get(order);
	}

	/**
	 * The item at the given offset from the end of the list.
	 */
	/**
	 * The item at the place in the order of the items' values.
	 */
	public CacheItem getSecondaryItem(int order) {
		return getItemByOrder(order);
	}

	public CacheItem cellAtOffset(int offset) {
		return items.get(items.size() - 1 - offset);
	}

	public CellValue.ValueList getItems() {
		CellValue.ValueList list = new CellValue.ValueList();
		for (CacheItem item : items) {
			list.add(item);
		}
		return list;
	}

	/**
	 * Appends an item.
	 */
	public void add(CellItem item) {
		addItem((CacheItem) item);
	}

	protected void addItem(CacheItem item) {
		item.setPosition(items.size());
		items.add(item);
		modified = true;
	}

	/**
	 * The item equal to the value, compared by kind and contents without case, or null.
	 */
	public CacheItem findValue(CellValue value) {
		if (value == null) {
			return null;
		}
		for (CacheItem item : items) {
			if (item == value || item.compareValue(null, value, true, true) == 0) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The text item equal to the text, or null.
	 */
	public CacheItem findChild(StringSink text) {
		for (CacheItem item : items) {
			if (item.isText() && item.getText(null).compare(null, text, true) == 0) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The position of the text item equal to the name, or -1.
	 */
	public int indexOf(StringSink name) {
		CacheItem item = findChild(name);
		return item != null ? item.getPosition() : -1;
	}

	/**
	 * The item equal to the value, added when the field has none yet.
	 */
	public CacheItem intern(CellValue value) {
		CacheItem item = findValue(value);
		if (item == null) {
			item = newItem(value);
			addItem(item);
		}
		return item;
	}

	/**
	 * A cache item of the kind of the value.
	 */
	static CacheItem newItem(CellValue value) {
		switch (value.getKind()) {
			case CellValue.NUMBER:
				if (value instanceof DateValue) {
					return new DateValue(value.getNumber());
				}
				return new NumberValue(value.getNumber());
			case CellValue.TEXT:
				return new StyledValue(value.getText(null));
			case CellValue.BOOLEAN:
				return new BoolValue(value.getNumber() != 0);
			case CellValue.ERROR:
				return new ErrorValue(value.getErrorCode());
			default:
				return new BlankValue();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Records
	// ---------------------------------------------------------------------------------------------

	public int getRecordCount() {
		return header ? recordCount : plainValues.size();
	}

	/**
	 * The value of the record: its item for a header field, its own value for a plain field, or
	 * null past the last record.
	 */
	public CellValue valueAt(int record) {
		if (header) {
			if (record < 0 || record >= recordCount) {
				return null;
			}
			int i = records[record];
			return i >= 0 && i < items.size() ? items.get(i) : null;
		}
		return record >= 0 && record < plainValues.size() ? plainValues.get(record) : null;
	}

	public ItemField getRowItem(int record) {
		return valueAt(record);
	}

	/**
	 * The item of the record. A plain field's value is matched to the field's items, so every
	 * record gives an item.
	 */
	@Override
	public CacheItem getRecordValue(int record) {
		CellValue v = valueAt(record);
		if (v instanceof CacheItem && (header || items.contains(v))) {
			return (CacheItem) v;
		}
		return v != null ? intern(v) : intern(new CellValue());
	}

	/**
	 * Appends a record that refers to the item at the given position.
	 */
	public void setOutlineLevel(int itemIndex) {
		if (recordCount == records.length) {
			int[] grown = new int[records.length * 2];
			System.arraycopy(records, 0, grown, 0, recordCount);
			records = grown;
		}
		records[recordCount++] = itemIndex;
	}

	/**
	 * Appends a record holding the value: its item position for a header field.
	 */
	public void addRecord(CellValue value) {
		if (header) {
			setOutlineLevel(intern(value).getPosition());
		} else {
			plainValues.add(value);
		}
	}

	void clearRecords() {
		recordCount = 0;
		plainValues.clear();
	}

	void clearItems() {
		items.clear();
		clearRecords();
		refresh();
	}

	/**
	 * Stores a value read from the cache stream: a record value when record is true, otherwise the
	 * next item of the field.
	 */
	private void put(CacheItem value, boolean record) {
		if (record) {
			plainValues.add(value);
		} else {
			addItem(value);
		}
	}

	public void putNumber(double value, boolean record) {
		put(new NumberValue(value), record);
	}

	public void setValue(StringSink text, boolean record) {
		put(new StyledValue(text), record);
	}

	public void setBool(boolean value, boolean record) {
		put(new BoolValue(value), record);
	}

	public void setError(short code, boolean recordCode, boolean record) {
		put(new ErrorValue(recordCode ? fromRecordCode(code) : code), record);
	}

	public void setBlank(boolean record) {
		put(new BlankValue(), record);
	}

	/**
	 * A date item from its parts: year, month, day, hour, minute and second.
	 */
	public void setRangeFlagged(short year, short month, int day, int hour, int minute, int second, boolean record) {
		put(new DateValue(year, month, day, hour, minute, second), record);
	}

	/**
	 * The error code (1 #NULL! to 7 #N/A) of an error record code (0x00 to 0x2A).
	 */
	static short fromRecordCode(short code) {
		switch (code) {
			case 0x00:
				return 1;
			case 0x07:
				return 2;
			case 0x0F:
				return 3;
			case 0x17:
				return 4;
			case 0x1D:
				return 5;
			case 0x24:
				return 6;
			default:
				return 7;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Grouping
	// ---------------------------------------------------------------------------------------------

	public CellGroup getGroup() {
		return group;
	}

	void setGroup(CellGroup group) {
		this.group = group;
		grouping = group instanceof FieldGrouping ? (FieldGrouping) group : null;
	}

	public FieldGrouping getGrouping() {
		return grouping;
	}

	public boolean isGrouped() {
		return group != null;
	}

	/**
	 * True for a field whose items are the group items of another field.
	 */
	public boolean isGroup() {
		return group != null && group.getOwnerCell() == this;
	}

	/**
	 * The field whose items this field groups, or null.
	 */
	public Cell getParent() {
		return parent;
	}

	public Cell getParentCell() {
		return parentIndex >= 0 && parentIndex < sheet.getCellCount() && parentIndex != index
				? sheet.rowAt(parentIndex) : null;
	}

	/**
	 * Binds the field to its place in a grouping: the index of its parent field, its base field and
	 * the number of group items. A range-grouped field (below) gets its numeric or date group.
	 */
	public void bindEntry(short parentIndex, Cell base, int groupItemCount) {
		this.parentIndex = parentIndex;
		this.groupItemCount = groupItemCount;
		if (base != null && base != this && (above || below || groupItemCount > 0)) {
			this.parent = base;
		}
		if (below && group == null) {
			Cell source = parent != null ? parent : this;
			setGroup(enabled ? new LinearBuckets(source, groupItemCount, source.size())
					: new PivotTotal(this, source));
		}
	}

	/**
	 * Adds a group item read from the cache stream.
	 */
	public void bindEntry(StringSink text, Cell base, int groupItemCount) {
		addItem(new CompositeValue(text));
	}

	/**
	 * Adds a group item at the given position, or at the end for -1.
	 */
	public void addValue(StringSink text, int position, boolean record) {
		CompositeValue item = new CompositeValue(text);
		if (position < 0 || position >= items.size()) {
			put(item, record);
		} else {
			items.add(position, item);
			for (int r = 0; r < recordCount; r++) {
				if (records[r] >= position) {
					records[r]++;
				}
			}
			for (int i = position; i < items.size(); i++) {
				items.get(i).setPosition(i);
			}
		}
	}

	public void setNumberA(double value) {
		if (group instanceof PivotSummary) {
			((PivotSummary) group).setAverage(value);
		}
	}

	public void setNumberB(double value) {
		if (group instanceof PivotSummary) {
			((PivotSummary) group).setTotal(value);
		}
	}

	public void setNumberC(double value) {
		if (group instanceof PivotSummary) {
			((PivotSummary) group).setWeight(value);
		}
	}

	/**
	 * The start date of a date group, from its parts.
	 */
	public void setRange(short year, short month, int day, int hour, int minute, int second) {
		if (group instanceof PivotSummary) {
			((PivotSummary) group).setAverage(DateValue.toSerial(year, month, day, hour, minute, second));
		}
	}

	/**
	 * The end date of a date group, from its parts.
	 */
	public void setRangeAlt(short year, short month, int day, int hour, int minute, int second) {
		if (group instanceof PivotSummary) {
			((PivotSummary) group).setTotal(DateValue.toSerial(year, month, day, hour, minute, second));
		}
	}

	public void setBucketed(boolean bucketed) {
		this.bucketed = bucketed;
	}

	public void setCache(CellValue.ValueList cache) {
		bucketCache = cache;
	}

	public CellValue.ValueList getCache() {
		return bucketCache;
	}

	/**
	 * Drops the bucket items of a numeric grouping.
	 */
	public void clearBuckets() {
		if (bucketCache != null) {
			bucketCache.clear();
		}
		if (isGroup()) {
			items.clear();
			refresh();
		}
	}

	public CellLink getLink() {
		return link;
	}

	public void setLink(CellLink link) {
		this.link = link;
	}

	/**
	 * Makes the group state current before the field is written: group fields take their items
	 * from the group.
	 */
	public void prepareForWrite() {
		header = !single;
		if (group != null && group.getOwnerCell() == this) {
			summary = true;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Views
	// ---------------------------------------------------------------------------------------------

	public boolean isUsed() {
		return used || !observers.isEmpty();
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public void addObserver(Observer o) {
		if (!observers.contains(o)) {
			observers.add(o);
		}
	}

	public void removeObserver(Observer o) {
		observers.remove(o);
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean hasCustomLayout() {
		return isGroup();
	}

	@Override
	public boolean isFiltered() {
		return filtered;
	}

	public void setFiltered(boolean filtered) {
		this.filtered = filtered;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * The group items of a grouped field share the format the group makes.
	 */
	public boolean isSharedFormat() {
		return grouping != null;
	}

	public NumberFormat getDefaultFormat() {
		return defaultFormat;
	}

	public void setDefaultFormat(NumberFormat format) {
		defaultFormat = format;
	}

	/**
	 * The number of items the records use.
	 */
	public int getUsedCount() {
		boolean[] seen = new boolean[items.size()];
		int n = 0;
		for (int r = 0; r < getRecordCount(); r++) {
			CellValue v = valueAt(r);
			int p = v != null ? v.getPosition() : -1;
			if (p >= 0 && p < seen.length && !seen[p]) {
				seen[p] = true;
				n++;
			}
		}
		return n;
	}

	public boolean hasData() {
		return getRecordCount() > 0;
	}

	/**
	 * The cache is shared by the copies of a pivot sheet, so a copy context gives the field itself.
	 */
	public Cell duplicate(CopyInfo info) {
		return this;
	}

	public Cell copyWith(CopyInfo info) {
		return this;
	}

	public Cell copyFor(CopyInfo info) {
		return this;
	}

	public Cell copy(CopyInfo info) {
		return this;
	}

	@Override
	public CopyableValue clone(CopyInfo info) {
		return this;
	}

	public String toString(CollationSource source) {
		return name.toString();
	}

	// ---------------------------------------------------------------------------------------------
	// Stream flags
	// ---------------------------------------------------------------------------------------------

	public boolean isHeader() {
		return header;
	}

	public void setHeader(boolean header) {
		this.header = header;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public boolean isSummary() {
		return summary;
	}

	public void setSummary(boolean summary) {
		this.summary = summary;
	}

	public boolean isAbove() {
		return above;
	}

	public void setAbove(boolean above) {
		this.above = above;
	}

	public boolean isBelow() {
		return below;
	}

	public void setBelow(boolean below) {
		this.below = below;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * True when no value of the field is a number: its data fields count rather than sum.
	 */
	public boolean isBlank() {
		for (int i = 0; i < getItemCount(); i++) {
			CacheItem item = getItem(i);
			if (item != null && item.isNumeric()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the field's values are numbers that a data field sums.
	 */
	public boolean isCount() {
		return !isBlank();
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * False for a field holding dates.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isStartsOpen() {
		return startsOpen;
	}

	public void setStartsOpen(boolean startsOpen) {
		this.startsOpen = startsOpen;
	}

	public boolean isEndsOpen() {
		return endsOpen;
	}

	public void setEndsOpen(boolean endsOpen) {
		this.endsOpen = endsOpen;
	}

	public void setSingle(boolean single) {
		if (single != this.single) {
			throw new IllegalStateException();
		}
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	/**
	 * True when the field's items are owned by a group of another field.
	 */
	public boolean isOwned() {
		return group != null && group.getOwnerCell() != this;
	}

	/**
	 * True for a field whose records are written inline rather than as item indexes.
	 */
	public boolean isEmbedded() {
		return !header;
	}
}
