package com.mirafen.formula;

/**
 * Sum of (x - y)² over the pairs of two arrays. Pairs where either value is not a number are skipped.
 */
class SumSquaredDifferencesFunction extends PairwiseFunction
{
    double sum;

    @Override
    void reset()
    {
        sum = 0;
    }

    @Override
    void accumulate(double first, double second)
    {
        sum += (first - second) * (first - second);
    }

    @Override
    void writeResult(CellRange target)
    {
        if (!target.isError())
            target.setResult(sum);
    }
}
