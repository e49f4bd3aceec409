/*
 * Contract for folding numbers: reset, accept each value, then write the result into a target.
 */
package com.mirafen.formula;

abstract class Accumulator2
{
    abstract void reset();

    abstract void accept(double value);

    abstract void writeResult(CellRange target);
}
