/*
 * Tracks the largest accepted value; hasValue lets the first value set the maximum even when it is
 * negative.
 */
package com.mirafen.formula;

final class MaxAccumulator2 extends Accumulator2
{
    boolean hasValue;
    double max;

    @Override
    void reset()
    {
        this.hasValue = false;
        this.max = 0.0;
    }

    @Override
    void accept(double value)
    {
        if( !this.hasValue || value > this.max )
        {
            this.max = value;
            this.hasValue = true;
        }
    }

    @Override
    void writeResult(CellRange target)
    {
        // Writes 0 when no value was accepted since reset.
        target.setNumber(this.max);
    }
}
