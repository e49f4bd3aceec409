package com.mirafen.pivot;

/**
 * What a level of a layout node holds: a pivot item, or a data value.
 */
public interface Slot extends SpanItem {
	/**
	 * True for a data value.
	 */
	boolean isValue();
}
