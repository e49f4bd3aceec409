/*
 * Counts every range cell passed in, and collated values that are neither empty nor zero-length
 * text.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

public class CountText extends CountBase
{		
	@Override
	void accumulateCell (FormulaEvaluator evaluator, CellRange range)
	{
		count++;
	}	
	
	@Override
	void accumulateValue (CollationSource source, Cell cell)
	{
		if (!cell.isEmpty() && !(cell.isText() && cell.getText (source).length() == 0))
			count++;
	}
}
