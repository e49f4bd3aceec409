package com.mirafen.pivot;

/**
 * A data field as the summary calculator reads it: the pivot field whose values it summarizes.
 */
public interface CellRange {
	/**
	 * The pivot field the data field takes its values from.
	 */
	FormulaChain getHost();

	/**
	 * The summary function (0 sum to 10 varp).
	 */
	int kind();
}
