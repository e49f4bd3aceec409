package com.mirafen.pivot;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.StringSink;

import java.util.ArrayList;

/**
 * An item a span of the layout shows at one level: a pivot item, a data item, or nothing.
 */
public interface SpanItem extends ChangeSource, PivotNode {
	/**
	 * The text the item shows.
	 */
	StringSink getValue();

	/**
	 * True for an item of a data field.
	 */
	boolean isDataItem();

	/**
	 * True for the place of an item where the span shows none.
	 */
	boolean isEmpty();

	/**
	 * True when the item's label may be edited in the sheet.
	 */
	boolean isEditable();

	/**
	 * True while the item takes part in the layout.
	 */
	boolean isActive();

	/**
	 * The key spans are sorted by at this level.
	 */
	int sortKey();

	/**
	 * The items of a span, one per level.
	 */
	public static class SpanItemList {
		private final ArrayList<SpanItem> items = new ArrayList<SpanItem>();

		public SpanItemList() {
		}

		public int size() {
			return items.size();
		}

		public SpanItem get(int index) {
			return items.get(index);
		}

		public void set(int index, SpanItem item) {
			items.set(index, item);
		}

		public void add(Object item) {
			items.add((SpanItem) item);
		}

		public void setCapacity(int capacity) {
			items.ensureCapacity(capacity);
		}

		/**
		 * Makes the list hold the source's items, each resolved to its copy in the context.
		 */
		public void copyFrom(SpanItemList source, CopyInfo info) {
			items.clear();
			for (SpanItem item : source.items) {
				items.add(info != null ? (SpanItem) info.resolve(item) : item);
			}
		}
	}
}
