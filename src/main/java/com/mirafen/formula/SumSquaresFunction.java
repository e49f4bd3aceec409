package com.mirafen.formula;

/**
 * Sum of the squares of the numbers: 1, 2, 3 give 14; no numbers give 0.
 */
class SumSquaresFunction extends Accumulator2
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
        sum += value * value;
    }

    @Override
    void writeResult(CellRange target)
    {
        target.setResult(sum);
    }
}
