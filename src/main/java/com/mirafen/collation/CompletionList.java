package com.mirafen.collation;

import java.util.ArrayList;

/**
 * The entries offered to complete a cell's text from: the distinct texts of the cells in line
 * with it (its column), in the order they first appear going away from the cell.
 */
public class CompletionList {
	private final ArrayList<String> entries = new ArrayList<String>();

	public String entry(int index) {
		return entries.get(index);
	}

	/**
	 * Adds a text once (texts that differ only in case count as one).
	 */
	public void add(String text) {
		if (text == null || text.length() == 0)
			return;
		for (String e : entries)
			if (e.equalsIgnoreCase(text))
				return;
		entries.add(text);
	}

	/**
	 * The index of the first entry that starts with prefix, ignoring case; -1 for none (an empty
	 * prefix matches nothing).
	 */
	public int find(String prefix) {
		if (prefix == null || prefix.length() == 0)
			return -1;
		for (int i = 0; i < entries.size(); i++) {
			String e = entries.get(i);
			if (e.length() >= prefix.length() && e.regionMatches(true, 0, prefix, 0, prefix.length()))
				return i;
		}
		return -1;
	}
}
