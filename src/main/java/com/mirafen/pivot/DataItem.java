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
public class DataItem extends PivotValue implements TargetType {
	/**
	 * Told when a data field a pivot field is linked to goes away.
	 */
	public abstract static class ReleaseHandler {
		public abstract void released(DataItem owner);
	}

	private int numberFormat;
	private int anchorCount;
	private boolean locked;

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

	public FormulaChain getChain() {
		return getBase();
	}

	/**
	 * The field the data field summarizes, as conditions on it name it.
	 */
	public FormulaChain getGroup() {
		return getBase();
	}

	/**
	 * The values field of the sheet the data field is an item of.
	 */
	public RangeSelection.SelectionView getOwnerView() {
		return getWorksheet().getRootEntry();
	}

	/**
	 * The position of the data field among the sheet's data fields.
	 */
	public int getSlot() {
		return getWorksheet().getDataFields().indexOfValue(this);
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
		StringSink own = getBase().getRangeOrDefault();
		String field = own != null ? own.toString() : null;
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

	// ---------------------------------------------------------------------------------------------
	// The data field as a range of the data area
	// ---------------------------------------------------------------------------------------------

	@Override
	protected boolean isRangeKind() {
		return true;
	}

	/**
	 * The base field of a relative display, or null.
	 */
	public FormulaChain getSource() {
		return getTarget();
	}

	/**
	 * The base item of a relative display: -1 the previous item, -2 the next one, else the index
	 * of the base item.
	 */
	public int getFieldIndex() {
		int depth = getDepth();
		if (depth < 0) {
			return depth;
		}
		PivotItem item = getAttach();
		return item != null ? item.getIndex() : depth;
	}

	/**
	 * The base item of a relative display, or null.
	 */
	public PivotItem getFormatInfo() {
		return getAttach();
	}

	/**
	 * The name the data field is known by in the data area.
	 */
	@Override
	public StringSink getKey() {
		StringSink name = getLabel();
		return name != null ? name : getLabel(true);
	}

	public void setKey(StringSink key) {
		setLabel(key != null ? new StringSink(key) : null);
	}

	/**
	 * The number of anchored values the data field keeps for the current layout.
	 */
	public int getAnchorCount() {
		return anchorCount;
	}

	/**
	 * Forgets what the data field kept for the last layout.
	 */
	public void invalidate() {
		anchorCount = 0;
	}

	@Override
	protected void refreshAll() {
		onRefresh();
	}

	@Override
	protected void initFrom(Worksheet other) {
		dropStale();
	}

	/**
	 * Lets go of the data field once it left the data area.
	 */
	public void finish() {
		anchorCount = 0;
		locked = false;
	}

	/**
	 * Selects the data field in a pivot area.
	 */
	public void lockIt() {
		locked = true;
	}

	public void unlock() {
		locked = false;
	}

	/**
	 * The data fields of a data area, in order.
	 */
	public static class RangeList {
		private final java.util.ArrayList<DataItem> items = new java.util.ArrayList<DataItem>();

		public RangeList() {
		}

		public int size() {
			return items.size();
		}

		public DataItem get(int index) {
			return items.get(index);
		}

		public DataItem at(int index) {
			return index >= 0 && index < items.size() ? items.get(index) : null;
		}

		public void addItem(Object item) {
			items.add((DataItem) item);
			renumber();
		}

		/**
		 * Inserts the item at the position; a position past the end appends it.
		 */
		public void add(DataItem item, int index) {
			items.add(Math.min(Math.max(index, 0), items.size()), item);
			renumber();
		}

		public boolean remove(DataItem item) {
			boolean removed = items.remove(item);
			renumber();
			return removed;
		}

		/**
		 * Gives each data field its position among the data fields: the index the lines of an
		 * axis showing the data fields record for it.
		 */
		private void renumber() {
			for (int i = 0; i < items.size(); i++) {
				items.get(i).setPosition(i);
			}
		}

		public int indexOf(Object item) {
			return items.indexOf(item);
		}

		/**
		 * The position of the data field named by the key, or -1.
		 */
		public int indexOfKey(StringSink key) {
			for (int i = 0; i < items.size(); i++) {
				StringSink k = items.get(i).getKey();
				if (k != null && key != null && k.toString().equalsIgnoreCase(key.toString())) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Moves count items from the source position to the target position.
		 */
		public void move(int target, int source, int count) {
			if (target == source || count <= 0) {
				return;
			}
			java.util.ArrayList<DataItem> moved = new java.util.ArrayList<DataItem>();
			for (int i = 0; i < count && source < items.size(); i++) {
				moved.add(items.remove(source));
			}
			int at = Math.min(Math.max(target, 0), items.size());
			items.addAll(at, moved);
			renumber();
		}

		/**
		 * Forgets what each data field kept for the last layout.
		 */
		public void clearItems() {
			for (DataItem item : items) {
				item.invalidate();
			}
		}

		public void clear() {
			items.clear();
		}

		public void ensureCapacity(int n) {
			items.ensureCapacity(n);
		}

		public void copy(RangeList source, CopyInfo info) {
			items.clear();
			for (DataItem item : source.items) {
				items.add(info != null ? (DataItem) item.clone(info) : item);
			}
			renumber();
		}
	}
}
