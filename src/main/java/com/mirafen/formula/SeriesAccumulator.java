package com.mirafen.formula;

/**
 * Sum of a series of numbers: 1, 2, 3 give 6; no numbers give 0.
 */
class SeriesAccumulator extends Accumulator2
{
    double sum;

    @Override
    void reset()
    {
        sum = 0;
    }

    @Override
    void accept(double value)
    {
        sum += value;
    }

    @Override
    void writeResult(CellRange target)
    {
        target.setResult(sum);
    }
}
