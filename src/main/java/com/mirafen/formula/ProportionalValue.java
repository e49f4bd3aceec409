/*
 * Writes (sumXY - sumY * sumX / count) / count unless the range already holds an error; a count of
 * zero or less gives error 2.
 */
package com.mirafen.formula;

class ProportionalValue extends CorrelationFunction
{	
	@Override
	void writeResult (CellRange range)
	{
		if (!range.isError())
		{
			if (count <= 0)
				range.setError ((short) 2);
			else
				range.setValue ((sumXY - sumY * sumX / count) / count);
		}
	}
}
