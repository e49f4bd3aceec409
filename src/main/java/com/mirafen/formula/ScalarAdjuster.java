/*
 * Multiplies factor by 1 + value for each number, e.g. 0.1 and 0.2 turn 1 into 1.32; the first
 * non-empty non-number sets state 3, after which cells are ignored and error 3 is written.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

final class ScalarAdjuster extends Accumulator
{
	double factor;
	//our state variables
	short state;

	/**
	 * Clears state only; factor keeps its value.
	 */
	void reset()
  		{
    		state = 0;
  		}


  void accumulateCell(FormulaEvaluator context, CellRange range)
  		{
    		accumulateValue(context.context.host, range);
  		}


  void accumulateValue(CollationSource source, Cell cell)
  {
    if (state == 0)
    {
      if (cell.isNumber())
      {
        factor *= (1.0 + cell.value);
      }
      else if (!cell.isEmpty())
      {
        state = 3;
      }
    }
  }


  void writeResult(CellRange range)
  		{
    		if (state == 0)
    		{
      			range.setResult(factor);
    		}
    		else
    		{
      			range.setError(state);
    		}
  		}


}
