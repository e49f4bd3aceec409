/*
 * Finds the value at rank k among the collected values, where k comes from a scalar argument or
 * from each element of an array argument. evaluate derives the rank and sets capacity, then lets
 * the evaluator feed values to accept, then reads the answer from row 0 of the target's cell
 * block. For ranks up to 10, accept keeps a descending top-k list, so the answer is the k-th
 * largest; above 10 it stores every value and evaluate sorts them with sortCells afterwards.
 */
package com.mirafen.formula;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;

class RankSelector extends Accumulator2
{
    int count;
    int capacity;
    CellRange target;
    CellRange argument;
    Cell[] values = null;
    int rank;

    public void evaluate(FormulaEvaluator formulaEvaluator, CellRange[] operand, int numOperands)
    {
        target = operand[numOperands];
        argument = operand[numOperands + 1];

        // An argument in edit mode or holding a pending value is treated as an array of ranks.
        boolean isInternal = argument.isEditMode() || argument.isPendingValue();
        if (!isInternal && !argument.evaluateInt(formulaEvaluator))
        {
            // A scalar rank that fails integer evaluation is handed to clearErrors, and nothing
            // more happens here.
            formulaEvaluator.clearErrors(2, numOperands);
            return;
        }

        rank = 0;
        ArrayBlock linkedCells = null;

        if (isInternal)
        {
            if (argument.isEditMode())
            {
                // Gives the argument its own block when its cells are shared with the linked block
                // or absent, so the copied ranks don't overwrite the linked source.
                if (argument.linkedCells == argument.cells || argument.cells == null)
                    argument.cells = new ArrayBlock();

                argument.cells.copyFrom(argument.linkedCells);
            }

            linkedCells = argument.cells;

            for (int p = 0; p < linkedCells.getRowCount(); ++p)
                for (int q = 0; q < linkedCells.getColumnCount(); ++q)
                {
                    Cell result = linkedCells.getCell(p, q);
                    if (result.coerceNumber(formulaEvaluator.book.getWorkbook().getCollationSource()))
                    {
                        // Each rank must lie in 1..Integer.MAX_VALUE and is truncated; the largest
                        // becomes rank, so enough values are kept for every element (ranks 2 and 5
                        // keep five).
                        if (result.value < 1.0 || result.value > Integer.MAX_VALUE)
                        {
                            target.setError((short) 6);
                            return;
                        }
                        result.value = (int)result.value;
                        if (result.value > rank) rank = (int) result.value;
                    }
                    else
                    {
                        // A non-numeric element reports its own value as the error code.
                        target.setError((short)(int)result.value);
                        return;
                    }
                }
        }
        else
            if ((rank = (int)argument.value) <= 0)
            {
                target.setError((short) 6);
                return;
            }

        // A pending target already has room in row 0; otherwise storage is created when the first
        // value arrives.
        capacity = target.isPendingValue() ? target.cells.getRowLength(0) : 0;
        formulaEvaluator.collectCells(this, 1, numOperands);

        if (target.isError()) return;

        // Fewer values than the rank gives error 6, for example rank 3 over two values.
        if (count < rank)
        {
            target.setError((short) 6);
            return;
        }

        // Only the store-everything path needs sorting; the top-k list is already ordered.
        if (rank > 10)
            AnalysisFunction.sortCells(target.cells.getRow(0), count, true);

        if (isInternal)
        {
            for (int p = 0; p < linkedCells.getRowCount(); ++p)
                for (int q = 0; q < linkedCells.getColumnCount(); ++q)
                {
                    Cell result = linkedCells.getCell(p, q);
                    // Each array element is replaced by the value at its own 1-based rank.
                    result.setResult(target.cells.getCell(0, (int)result.value - 1).value);
                }
            // The target enters edit mode before receiving the per-element results.
            target.enterEdit();

            target.cells.copyFrom(linkedCells);
        }
        else
            target.setResult(target.cells.getCell(0, rank - 1).value);
    }

    void reset()
    {
        count = 0;
    }

    void accept(double value)
    {
        // Small ranks keep only the largest values in descending order, larger ones store everything for sorting
        if (rank <= 10)
        {
            if (++count == 1)
            {
                // The first value sizes the target to 1×rank and caches its row.
                target.setValueAt(1, rank);
                values = target.cells.getRow(0);
                values[count - 1].setResult(value);
            }
            else
            if (count <= rank || value > values[rank - 1].value)
            {
                // Once rank slots are full, values not above the smallest kept one are dropped. A
                // new value goes into the last used slot and is swapped toward the front while it
                // is larger. For rank 3, the values 5, 9, 7 give 9, 7, 5, and then 6 replaces 5 to
                // give 9, 7, 6.
                int q = (count > rank ? rank : count) - 2;

                values[q + 1].setResult(value);
                while (q >= 0 && value > values[q].value)
                {
                    Cell n = values[q];
                    values[q] = values[q + 1];
                    values[q + 1] = n;
                    --q;
                }
            }
        }
        else
        {
            if (++count > capacity)
            {
                // The first growth turns the target into an editable block.
                if (capacity == 0) target.enterEdit();

                // Grows to nine eighths of the count rounded up to a multiple of 8, at most 1024
                // past it: count 17 gives 27, and count 20000 gives 22500, capped to 21024.
                int newCapacity = (9 * ((count + 7) / 8));
                if (newCapacity - count > 1024) newCapacity = count + 1024;

                target.cells.ensureCapacity(1, newCapacity);
                capacity = target.cells.getColumnCount();
                // If the block could not grow enough, the value is dropped and the count restored.
                if (count > capacity)
                {
                    --count;
                    return;
                }
            }
            if (count > 0)
            {
                target.cells.setSize(1, count);
                target.cells.getCell(0, count - 1).setResult(value);
            }
        }
    }

    /**
     * Results are written in evaluate, so nothing happens here.
     */
    void writeResult(CellRange target)
    {
    }
}
