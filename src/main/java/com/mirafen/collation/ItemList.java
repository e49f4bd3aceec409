package com.mirafen.collation;

/**
 * A list of items of any kind.
 */
public class ItemList extends NestedArray {
	public ItemList() {
		super(Object.class);
	}
}
