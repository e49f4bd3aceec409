package com.mirafen.pivot;

/**
 * An item at one level of the layout, which may be a group of the items below it.
 */
public interface PivotNode extends FieldItem, ItemRef {
	/**
	 * True for a group item, whose children are the items of the level below.
	 */
	boolean isGroup();
}
