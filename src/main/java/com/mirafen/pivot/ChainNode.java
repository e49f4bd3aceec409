package com.mirafen.pivot;

import com.mirafen.biff.Range;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

import java.util.ArrayList;

/**
 * A line of an axis as the axis builds it from the records: the item at each level of the axis'
 * fields (its slots), its kind (0 an item line, 2 to 12 the subtotal of a function, 13 the grand
 * total, 14 a blank line) and the depth it goes to. Lines of one id show the same items for
 * different data fields.
 */
public class ChainNode extends CellSpan {
	/**
	 * The fields of a pivot sheet in order: the values field first, then one pivot field a cache
	 * field.
	 */
	public static class Builder {
		private final ArrayList<BaseField> nodes = new ArrayList<BaseField>();

		public Builder() {
		}

		public int size() {
			return nodes.size();
		}

		public BaseField get(int index) {
			return nodes.get(index);
		}

		public void add(Object node) {
			nodes.add((BaseField) node);
		}

		public void set(int index, FormulaChain node) {
			nodes.set(index, node);
		}

		public void remove(FormulaChain node) {
			nodes.remove(node);
		}

		/**
		 * Drops the empty places.
		 */
		public void compact() {
			nodes.removeIf(n -> n == null);
		}

		/**
		 * Keeps the values field and drops the pivot fields.
		 */
		public void reset() {
			while (nodes.size() > 1) {
				nodes.remove(nodes.size() - 1);
			}
		}

		public void clear() {
			nodes.clear();
		}

		public void dispose() {
			nodes.clear();
		}

		/**
		 * The position of the field with the name, or -1.
		 */
		public int indexOfName(StringSink name) {
			for (int i = 0; i < nodes.size(); i++) {
				BaseField n = nodes.get(i);
				StringSink label = n instanceof RangeSelection.SelectionView ? ((RangeSelection.SelectionView) n).getName()
						: n instanceof FormulaChain ? ((FormulaChain) n).getCell().getName() : n.getLabel();
				if (label != null && label.compare(null, name, true) == 0) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * The position of the field the key names, or -1.
		 */
		public int indexOf(ItemKey key) {
			for (int i = 0; i < nodes.size(); i++) {
				if (key.matches(nodes.get(i))) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Makes this list hold the copies of the source's fields.
		 */
		public void copy(Builder source, CopyInfo info) {
			nodes.clear();
			for (BaseField n : source.nodes) {
				nodes.add(n != null && info != null ? (BaseField) n.copyFor(info) : n);
			}
		}
	}

	/**
	 * The slots of a line being built: one item a level.
	 */
	public static class ItemList {
		private final ArrayList<Slot> slots = new ArrayList<Slot>();

		public ItemList() {
		}

		public int size() {
			return slots.size();
		}

		public Slot get(int index) {
			return slots.get(index);
		}

		public void set(int index, PivotItem item) {
			put(index, item);
		}

		public void set(int index, PivotValue value) {
			put(index, value);
		}

		public void set(int index, Slot slot) {
			put(index, slot);
		}

		private void put(int index, Slot slot) {
			while (slots.size() <= index) {
				slots.add(null);
			}
			slots.set(index, slot);
		}

		/**
		 * Grows or shrinks the list to the size, with empty slots.
		 */
		public void setSize(int size, boolean exact) {
			while (slots.size() > size) {
				slots.remove(slots.size() - 1);
			}
			while (slots.size() < size) {
				slots.add(null);
			}
		}

		public void copyFrom(ItemList source) {
			slots.clear();
			slots.addAll(source.slots);
		}

		public void reset() {
			slots.clear();
		}
	}

	/**
	 * The lines of an axis, in order.
	 */
	public static class NodeList {
		private final ArrayList<ChainNode> nodes = new ArrayList<ChainNode>();
		private int index;

		public NodeList() {
		}

		public int size() {
			return nodes.size();
		}

		public ChainNode get(int i) {
			return nodes.get(i);
		}

		public void add(ChainNode node) {
			nodes.add(node);
		}

		public void set(int i, ChainNode node) {
			nodes.set(i, node);
		}

		public void clear() {
			nodes.clear();
		}

		public void setSize(int size, boolean exact) {
			while (nodes.size() > size) {
				nodes.remove(nodes.size() - 1);
			}
			while (nodes.size() < size) {
				nodes.add(null);
			}
		}

		/**
		 * Drops the empty places from the index on.
		 */
		public void compact(int from) {
			for (int i = nodes.size(); --i >= from;) {
				if (nodes.get(i) == null) {
					nodes.remove(i);
				}
			}
		}

		/**
		 * Puts the lines in their order.
		 */
		public void refresh() {
			nodes.removeIf(n -> n == null);
			nodes.sort((a, b) -> a.compare(b));
			reindex();
		}

		/**
		 * Numbers the lines by their places; a line without values (a blank line) gets -1.
		 */
		public void reindex() {
			for (int i = 0; i < nodes.size(); i++) {
				ChainNode n = nodes.get(i);
				n.setIndex(n.getKind() == 14 ? -1 : i);
			}
		}

		/**
		 * The line the axis' flags row is.
		 */
		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		/**
		 * Makes this list hold the copies of the source's lines.
		 */
		public void copy(NodeList source, CopyInfo info) {
			nodes.clear();
			for (ChainNode n : source.nodes) {
				nodes.add(n != null && info != null ? (ChainNode) n.clone(info) : n);
			}
			index = source.index;
		}
	}

	private final ArrayList<ChainNode> children = new ArrayList<ChainNode>();
	private int id = -1;
	private int idSource;
	private int anchorIndex = -1;
	private int dataIndex;
	private boolean built;
	private boolean noValues;
	private boolean collapsedTotal;
	private short function = -1;
	private SpillRange axis;

	/**
	 * An item line (kind 0) is flagged: the axis and the data area tell item lines from totals
	 * and blank lines by the flag.
	 */
	ChainNode(int row, short kind, int depth) {
		super(row, kind, depth);
		setEnabled(kind == 0);
	}

	ChainNode(long key, boolean total, boolean collapsed, short kind, int depth, boolean anchored,
			int dataIndex) {
		super(key, total, collapsed, kind, depth, anchored, dataIndex);
		this.dataIndex = dataIndex;
		setEnabled(kind == 0);
	}

	@Override
	public CellArray newCopy(CopyInfo info) {
		return new ChainNode(getRow(), getKind(), getCol());
	}

	@Override
	public void copyFrom(CopyableValue other, CopyInfo info) {
		ChainNode that = (ChainNode) other;
		id = that.id;
		idSource = that.idSource;
		anchorIndex = that.anchorIndex;
		dataIndex = that.dataIndex;
		built = that.built;
		noValues = that.noValues;
		collapsedTotal = that.collapsedTotal;
		function = that.function;
		super.copyFrom(other, info);
	}

	/**
	 * The kind of the subtotal line of a summary function (0 sum to 10 varp): 2 to 12.
	 */
	static short subtotalKind(int function) {
		return CellSpan.sizeAt(Math.max(0, Math.min(10, function)));
	}

	/**
	 * The part of a line's key its kind and collapsed state make: 0 item, 1 collapsed item,
	 * 2 subtotal, 3 grand total, 4 blank line.
	 */
	static int kindCode(short kind, boolean collapsed) {
		switch (kind) {
			case 0:
				return collapsed ? 1 : 0;
			case 13:
				return 3;
			case 14:
				return 4;
			default:
				return 2;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Slots
	// ---------------------------------------------------------------------------------------------

	/**
	 * The item of the line at the level.
	 */
	public Slot getItem(int level) {
		return (Slot) itemAt(level);
	}

	public Slot getItemAt(int level) {
		return getItem(level);
	}

	/**
	 * The number of levels the line has a slot for.
	 */
	public int getLevelCount() {
		return countItems();
	}

	/**
	 * The position of the data field the line is for.
	 */
	public int getDataIndex() {
		return dataIndex;
	}

	public boolean hasDataField() {
		return anchorIndex >= 0;
	}

	/**
	 * True when the line shows the items (null for a level left open) and, with data, the data
	 * value.
	 */
	public boolean matches(PivotValue value, PivotItem.ItemList items, boolean data) {
		if (data && (anchorIndex < 0 || getItem(anchorIndex) != value)) {
			return false;
		}
		for (int i = 0; i < items.size() && i < getLevelCount(); i++) {
			PivotItem wanted = items.get(i);
			if (wanted != null && getItem(i) != wanted) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the line is for one data value, whose position its order value holds.
	 */
	protected boolean hasFlag() {
		return isWide();
	}

	/**
	 * True for a subtotal line.
	 */
	protected boolean isOpenEnd() {
		short k = getKind();
		return k >= 1 && k <= 12;
	}

	/**
	 * True for a grand total line.
	 */
	protected boolean isTotal() {
		return getKind() == 13;
	}

	/**
	 * True for a line that stops above the deepest field: a collapsed item or a total of one.
	 */
	protected boolean isOutline() {
		return isZeroKind() && !isFullDepth();
	}

	void setAnchorIndex(int index) {
		anchorIndex = index;
	}

	public int getAnchorIndex() {
		return anchorIndex;
	}

	// ---------------------------------------------------------------------------------------------
	// Identity
	// ---------------------------------------------------------------------------------------------

	/**
	 * The line's id: the key its totals are kept under while the axis is built, the same for the
	 * lines of one item under several data values; -1 for a line without values (a blank line).
	 */
	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	void setIdSource(int source) {
		idSource = source;
	}

	public int getIdSource() {
		return idSource;
	}

	// ---------------------------------------------------------------------------------------------
	// Kind
	// ---------------------------------------------------------------------------------------------

	/**
	 * The summary function of a subtotal line (0 sum to 10 varp), or -1.
	 */
	public int getSubtotalFunction() {
		if (function >= 0) {
			return function;
		}
		short k = getKind();
		return k >= 2 && k <= 12 ? k - 2 : -1;
	}

	void setFunction(int function) {
		this.function = (short) function;
	}

	/**
	 * True for a line that goes down to every field of the axis.
	 */
	public boolean isFullDepth() {
		return isZeroKind() && axis != null && getCol() >= axis.size();
	}

	/**
	 * True for a line left out of the totals: a marked line.
	 */
	public boolean isExcluded() {
		return isMarked();
	}

	/**
	 * True for an item line whose item can be expanded or collapsed.
	 */
	public boolean isExpandable() {
		return isZeroKind() && axis != null && getCol() < axis.size();
	}

	/**
	 * True for a line the layout keeps where it is.
	 */
	public boolean isFixed() {
		return getKind() == 13 || getKind() == 14;
	}

	public boolean isBuilt() {
		return built;
	}

	void markBuilt() {
		built = true;
	}

	public boolean isNoValues() {
		return noValues;
	}

	void setNoValues(boolean noValues) {
		this.noValues = noValues;
	}

	public boolean isCollapsedTotal() {
		return collapsedTotal;
	}

	void setCollapsedTotal(boolean collapsedTotal) {
		this.collapsedTotal = collapsedTotal;
	}

	/**
	 * The number of leading levels the line shows the same items as the line before: the first
	 * level whose label the line writes (the span's row).
	 */
	public int getSharedDepth() {
		return getRow();
	}

	void setSharedDepth(int depth) {
		setSpanRow(depth);
	}

	/**
	 * The depth the line goes to: the number of levels it has an item of its own for.
	 */
	@Override
	public int getRowStart() {
		return getCol();
	}

	// ---------------------------------------------------------------------------------------------
	// Tree
	// ---------------------------------------------------------------------------------------------

	/**
	 * Adds a total line that belongs to this line.
	 */
	void addChild(ChainNode child) {
		if (child != null && child != this && !children.contains(child)) {
			children.add(child);
		}
	}

	public int childCount() {
		return children.size();
	}

	public ChainNode childAt(int i) {
		return children.get(i);
	}

	/**
	 * Makes the line belong to the axis.
	 */
	void attach(SpillRange axis) {
		this.axis = axis;
	}

	public SpillRange getAxis() {
		return axis;
	}

	/**
	 * Writes the line's labels into the sheet at the line's place.
	 */
	void render(int index, Worksheet sheet, Range range, boolean primary) {
		fillRange(index, sheet, range, primary);
	}
}
