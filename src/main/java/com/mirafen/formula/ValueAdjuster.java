/*
 * Resolves one argument, aggregates the rest through the base class, then sets base + factor *
 * value or the error in status.
 */
package com.mirafen.formula;

class ValueAdjuster extends Aggregator
{

  public void aggregate(FormulaEvaluator context, CellRange[] array, int aIndex)
  {
  			final CellRange arg = array[aIndex];
  			if (arg.resolve(context))
  			{

    			super.aggregate(context, array, aIndex + 1);
        if (!status.isError())
        {
    			  arg.setResult(base + (factor * arg.value));
        }
        else
        {
          arg.setError((short)status.number);
        }
  			}
		}


}
