/*
 * Computes the sample variance (count·Σx² − (Σx)²) / (count·(count − 1)) from running sums. Cells
 * reaching accumulateCell count when numeric, when text or booleans convert, or as zero when
 * empty; values reaching accumulateValue count as numbers, as text with nothing added, or as
 * booleans with one added for TRUE. The first error code seen is reported instead of a result.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

class VarianceSampleAccumulator extends Accumulator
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
            // A failed conversion records the cell's value as the error code, unless one is held
            // already, and skips the cell.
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
        if (result.isError())
            return;

        if (errorCode != 0)
            result.setError(errorCode);
        else
        {
            // Fewer than two values set error code 2, as the divisor count − 1 would be zero or
            // less.
            if (count <= 1)
            {
                result.setError((short) 2);
                return;
            }

            // Example: values 2 and 4 give (2 · 20 − 36) / (2 · 1) = 2.
            result.setNumber((count * sumOfSquares - sum * sum) / (count * (double) (count - 1)));
        }
    }
}
