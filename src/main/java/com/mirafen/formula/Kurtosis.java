/*
 * Computes sample excess kurtosis in two collection passes that share state through the ready
 * flag. When ready is false, writeResult turns the sums into mean and sample standard deviation
 * and sets ready. The second pass then keeps those sums, skips reset and adds fourth powers of
 * standardized values. The next writeResult applies n(n+1)Σz⁴/((n−1)(n−2)(n−3)) −
 * 3(n−1)²/((n−2)(n−3)).
 */
package com.mirafen.formula;

class Kurtosis extends Accumulator2
{
    int count;
    double sum;
    double sumOfSquares;
    double stdDev;
    double fourthSum;
    boolean ready;
    double mean;

    public void evaluate(FormulaEvaluator evaluator, CellRange[] arguments, int start, int end)
    {
        // First pass gathers mean and deviation, second pass the fourth powers
        ready = false;
        evaluator.collectCells(this, end, start);

        // The second pass runs only if the first left no error in the first argument.
        if (!arguments[start].isError())
            evaluator.collectCells(this, end, start);
    }

    void reset()
    {
        if (!ready)
        {
            count = 0;
            sum = 0;
            sumOfSquares = 0;
            fourthSum = 0;
        }
    }

    void accept(double value)
    {
        if (!ready || stdDev == 0)
        {
            sum += value;
            sumOfSquares += value * value;
            ++count;
        }
        else
        {
            double v = (value - mean) / stdDev;
            fourthSum += v * v * v * v;
        }
    }

    void writeResult(CellRange target)
    {
        // Fewer than four values, or zero deviation on the second pass, yield error code 2.
        if (!ready && count > 3)
        {
            mean = sum / count;
            // For 1, 2, 3, 4: (4·30 − 100)/(4·3) ≈ 1.667, giving a deviation of about 1.291.
            stdDev = Math.sqrt((count * sumOfSquares - sum * sum) / ((double) count * (count - 1)));
            ready = true;
        }
        else
        if (count > 3 && stdDev != 0)
        {
            target.setResult(
                count * (count + 1.0) * fourthSum
                / ((count - 1.0) * (count - 2.0) * (count - 3.0))
                - 3.0 * (count - 1.0) * (count - 1.0)
                / ((count - 2.0) * (count - 3.0))
            );
        }
        else target.setError((short) 2);
    }

}
