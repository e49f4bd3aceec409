/*
 * Folds each value into a sum divided by a weight that is scaled by decay after every value, and
 * into an adjustment scaled by the running count.
 */
package com.mirafen.formula;

class RunningEstimate extends Accumulator2
{
    double decay;
    double weight;
    double sum;
    double adjust;
    private int count;

    void reset()
    {
    }

    void accept(double value)
    {
        sum += (value / weight);
        weight *= decay;
        // Uses the weight after the decay step, one step ahead of the weight used for sum.
        adjust -= count * value / weight;
        ++count;
    }

    void writeResult(CellRange target)
    {
    }

}
