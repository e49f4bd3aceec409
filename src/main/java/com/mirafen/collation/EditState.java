package com.mirafen.collation;

import java.util.ArrayList;

/**
 * A stack of states: push adds on top, peek gives the top without taking it.
 */
public class EditState {
	private final ArrayList<Object> items = new ArrayList<Object>();

	public void push(Object state) {
		items.add(state);
	}

	/**
	 * The top state, or null when the stack is empty.
	 */
	public Object peek() {
		return items.isEmpty() ? null : items.get(items.size() - 1);
	}

	public boolean hasItems() {
		return !items.isEmpty();
	}

	public void clear() {
		items.clear();
	}
}
