/*
 * Defines the reset, per-cell, per-value and result hooks that every aggregate implements; a sheet
 * cell is first loaded into one reused scratch value and then sent to the per-value hook.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

abstract class Accumulator
{
    abstract void reset();
    abstract void accumulateCell(FormulaEvaluator formulaEvaluator, CellRange subject);
    abstract void accumulateValue(CollationSource sourceRef, Cell value);
    abstract void writeResult(CellRange target);

    private final Cell scratch = new Cell();

    /**
     * Takes the value of a sheet cell.
     */
    void accumulateValue(CollationSource sourceRef, com.mirafen.biff.Cell cell)
    {
        // Each call overwrites the same scratch value, so anything that holds on to it sees the
        // next cell's contents.
        CellRange.load(scratch, cell);
        accumulateValue(sourceRef, scratch);
    }
}
