/*
 * Tracks the smallest accepted value; hasValue lets the first value set the minimum even when it
 * is positive.
 */
package com.mirafen.formula;

final class MinAccumulator extends Accumulator2
{
    boolean hasValue;
    double min;

    @Override
    void reset()
    {
        this.hasValue = false;
        this.min = 0.0;
    }

    @Override
    void accept(double value)
    {
        if( !this.hasValue || value < this.min )
        {
            this.min = value;
            this.hasValue = true;
        }
    }

    @Override
    void writeResult(CellRange target)
    {
        // Writes 0 when no value was accepted since reset.
        target.setNumber(this.min);
    }
}
