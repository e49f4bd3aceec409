/*
 * Indexed, read-only access to RangeBase items by integer key, with size giving the count.
 */
package com.mirafen.biff;

public interface ItemList {
	public abstract RangeBase get(int key);

	public abstract int size();
}
