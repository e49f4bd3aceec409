package com.mirafen.pivot;

/**
 * A data field of a pivot sheet: a field whose values the data area summarizes.
 */
public interface DataField {
	/**
	 * The position of the data field in the data area.
	 */
	int getIndex();
}
