/*
 * Holds the running count for counting accumulators, cleared by reset and written out as an
 * integer.
 */
package com.mirafen.formula;

abstract class CountBase extends Accumulator
{
	int count;
	
	@Override
	void reset() {
		count = 0;
	}
	
	@Override
	void writeResult(CellRange range)
	{
		range.setInteger(count);
	}	
}
