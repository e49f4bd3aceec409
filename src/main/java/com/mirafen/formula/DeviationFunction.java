package com.mirafen.formula;

/**
 * Standard deviation or variance of the numbers, of a sample (divided by n - 1) or of a whole
 * population (divided by n). For 1, 2, 3 the sample variance is 1 and the population variance
 * 2/3.
 */
class DeviationFunction extends Accumulator2
{
    final boolean sample;
    final boolean variance;
    int count;
    double sum;
    double sumOfSquares;

    DeviationFunction(boolean sample, boolean variance)
    {
        this.sample = sample;
        this.variance = variance;
    }

    @Override
    void reset()
    {
        count = 0;
        sum = 0;
        sumOfSquares = 0;
    }

    @Override
    void accept(double value)
    {
        sum += value;
        sumOfSquares += value * value;
        count++;
    }

    @Override
    void writeResult(CellRange target)
    {
        // A sample needs two values and a population one; with fewer the divisor is 0.
        if (count < (sample ? 2 : 1))
        {
            target.setError((short) 2);
            return;
        }
        double n = count;
        double result = (n * sumOfSquares - sum * sum) / (sample ? n * (n - 1) : n * n);
        // Rounding can leave a tiny negative value where all numbers are equal.
        if (result < 0)
            result = 0;
        target.setResult(variance ? result : Math.sqrt(result));
    }
}
