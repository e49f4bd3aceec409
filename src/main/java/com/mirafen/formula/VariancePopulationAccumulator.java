/*
 * Computes the population variance (count·Σx² − (Σx)²) / count² from running sums. accumulateCell
 * takes numbers as they are, converts text or booleans first, and counts an empty cell as zero;
 * accumulateValue adds numbers, counts text without adding, and adds one for TRUE. The first error
 * code seen replaces the result.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

class VariancePopulationAccumulator extends Accumulator
{
    double sum;
    double sumOfSquares;
    int count;
    short errorCode;

    public void collect(FormulaEvaluator evaluator, CellRange[] args, int firstArg, int lastArg)
    {
        evaluator.aggregateCells(this, lastArg, firstArg, true);
    }

    @Override
    void reset()
    {
        sum = 0;
        sumOfSquares = 0;
        count = 0;
        errorCode = 0;
    }

    @Override
    void accumulateCell(FormulaEvaluator evaluator, CellRange cell)
    {
        if (cell.isNumber())
        {
        }
        else if (cell.isText() || cell.isBoolean())
        {
            // When evaluateInto fails, the cell's value is kept as the error code if none is
            // recorded yet, and nothing is counted.
            if (!cell.evaluateInto(evaluator))
            {
                if (errorCode == 0)
                    errorCode = (short) cell.value;
                return;
            }
        }
        else if (cell.isError())
        {
            if (errorCode == 0)
                errorCode = (short) cell.value;
            return;
        }
        else if (cell.isEmpty())
        {
            // Empty passes as a zero
            cell.value = 0;
        }
        else
        {
            return;
        }

        sum += cell.value;
        sumOfSquares += cell.value * cell.value;
        count++;
    }

    @Override
    void accumulateValue(CollationSource context, Cell value)
    {
        if (value.isNumber())
        {
            sum += value.value;
            sumOfSquares += value.value * value.value;
            count++;
        }
        else if (value. isText())
        {
            count++;
        }
        else if (value.isBoolean())
        {
            // A FALSE counts as a zero value.
            if (value.isTrue(context, true))
            {
                sum += 1;
                sumOfSquares += 1;
            }
            count++;
        }
        else if (value.isError())
        {
            if (errorCode == 0)
                errorCode = (short) value.value;
        }
    }

    @Override
    void writeResult(CellRange result)
    {
        // An error already on the result is left as it is.
        if (result.isError())
            return;

        if (errorCode != 0)
            result.setError(errorCode);
        else
        {
            if (count <= 0)
            {
                result.setError((short) 2);
                return;
            }

            // Example: values 2 and 4 give count 2, sum 6, sum of squares 20, so (40 − 36) / 4 =
            // 1.
            result.setNumber((count * sumOfSquares - sum * sum) / ((double) count * count));
        }
    }
}
