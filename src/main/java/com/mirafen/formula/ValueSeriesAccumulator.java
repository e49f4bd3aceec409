/*
 * Appends accepted numbers in order to the first row of the destination's array block. bind
 * evaluates a text, boolean or empty destination, normalizes it, takes or creates its block and
 * hands this accumulator to collectCells; accept grows the block when full, and writeResult clears
 * it when nothing was appended.
 */
package com.mirafen.formula;

import com.mirafen.collation.ArrayBlock;

class ValueSeriesAccumulator extends Accumulator2
{
    int index;
    int capacity;
    CellRange cell;
    ArrayBlock series;

    public void bind(FormulaEvaluator evaluator, CellRange destination, int firstArg, int lastArg)
    {
        cell = destination;
        
        if (cell.isEmpty() || cell.isText() || cell.isBoolean())
        {
            cell.evaluateInto(evaluator);
        }
        
        cell.normalize();

        series = cell.cells;

        if (series == null)
            series = cell.getOrCreateCells();

        capacity = series.lengthAt(0);

        evaluator.collectCells(this, lastArg, firstArg);
    }

    public void collect(FormulaEvaluator evaluator, CellRange[] args, int firstArg, int lastArg)
    {
        cell = args[firstArg];

        bind(evaluator, cell, firstArg, lastArg);
    }

    @Override
    void reset()
    {
        index = 0;
    }

    @Override
    void accept(double arg)
    {
        int nextIndex = index + 1;

        if (nextIndex > capacity)
        {
            // grow the series, by at most 1024 extra slots at a time
            int size = 9 * ((nextIndex + 7) / 8);

            if (size - nextIndex > 1024)
                size = nextIndex + 1024;

            series.ensureSize(1, nextIndex + size);
            capacity = series.getCols();

            // If the block did not grow far enough, the number is dropped.
            if (nextIndex > capacity)
                return;
        }

        index = nextIndex;

        series.setLength(1, index);
        series.cellAt(0, index - 1).setNumber(arg);
    }

    @Override
    void writeResult(CellRange result)
    {
        if (cell.isError())
            return;

        ArrayBlock array = cell.beginValue();

        if (index == 0)
            array.clear();
    }
}
