/*
 * Counts a range cell when evaluateInto succeeds, and a collated value only when it is a number.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

class CountMatching extends CountBase
{	
	@Override
	void accumulateCell (FormulaEvaluator evaluator, CellRange range)
	{		
		if (range.evaluateInto (evaluator))
			count++;
	}

	@Override
	void accumulateValue (CollationSource source, Cell cell)
	{
		if (cell.isNumber())
			count++;
	}
}
