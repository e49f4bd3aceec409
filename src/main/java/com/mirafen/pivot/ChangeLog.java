package com.mirafen.pivot;

import java.util.ArrayList;

/**
 * The pivot areas picked one after another while the pointer is held, in the order picked.
 */
public class ChangeLog {
	private final ArrayList<CellEntry> entries = new ArrayList<CellEntry>();

	public void add(CellEntry entry) {
		entries.add(entry);
	}

	public boolean contains(CellEntry entry) {
		return entries.contains(entry);
	}

	public int size() {
		return entries.size();
	}

	public CellEntry get(int i) {
		return entries.get(i);
	}

	public void clear() {
		entries.clear();
	}
}
