package com.mirafen.pivot;

import com.mirafen.biff.Range;

/**
 * The part of a pivot sheet a filter selects by position: a range of the sheet.
 */
public class FilterRange {
	private final Range range;

	public FilterRange(Range range) {
		this.range = range;
	}

	public Range getRange() {
		return range;
	}
}
