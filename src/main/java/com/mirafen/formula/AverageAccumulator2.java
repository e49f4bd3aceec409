/*
 * Averages the numbers fed through accept after reset; writeResult stores sum divided by count, or
 * error code 2 when no value arrived.
 */
package com.mirafen.formula;

class AverageAccumulator2 extends Accumulator2
{
    int count;
    double sum;

    @Override
    void reset()
    {
        count = 0;
        sum = 0;
    }

    @Override
    void accept(double arg)
    {
        sum += arg;
        count++;
    }

    @Override
    void writeResult(CellRange result)
    {
        if (count != 0)
            result.setNumber(sum / count);
        else
            result.setError((short) 2);
    }
}
