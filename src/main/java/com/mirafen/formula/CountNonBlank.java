/*
 * Counts every range cell passed in, but collated values only when they are not empty.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

class CountNonBlank extends CountBase {
	@Override
	void accumulateCell(FormulaEvaluator evaluator, CellRange range) {
		count++;
	}	
	
	@Override
	void accumulateValue (CollationSource source, Cell cell)
	{
		if (!cell.isEmpty())
			count++;
	}
}
