package com.mirafen.pivot;

import com.mirafen.collation.StringSink;

/**
 * An item of a field linked to the item of another field that it stands for.
 */
public class LinkedItem extends CacheItem {
	private CellItem linked;

	public LinkedItem(StringSink name) {
		setText(name);
	}

	public void link(CellItem item) {
		linked = item;
	}
}
