package com.mirafen.model;

import com.mirafen.biff.Range;

/**
 * Collects the cell areas a pivot area condition covers: a selection, or a list of areas a rule
 * formats.
 */
public interface RangeSet {
	/**
	 * Adds the area of the range.
	 */
	void add(Range range);

	/**
	 * Adds the area from (top, left) to (bottom, right).
	 */
	void addArea(int top, int left, int bottom, int right);

	/**
	 * Drops every area.
	 */
	void clear();
}
