/*
 * Combines values into AND or OR as chosen at construction. Each boolean or numeric input updates
 * allTrue and anyTrue, and any error sets hasError. writeResult reports error 3 when nothing
 * usable was seen or an error occurred.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

class LogicalAggregate extends Accumulator
{
    boolean allTrue;
    boolean anyTrue;
    boolean hasValue;
    boolean hasError;
    boolean useAnd;

    LogicalAggregate(boolean useAnd)
    {
        this.useAnd = useAnd;
    }

    void reset()
    {
        allTrue = true;
        anyTrue = false;
        hasValue = false;
        hasError = false;
    }

    void accumulateCell(FormulaEvaluator evaluator, CellRange subject)
    {
        // Cells that fail boolean evaluation count as errors.
        if (subject.evaluateBoolean(evaluator))
        {
            boolean value = subject.asBoolean();
            allTrue &= value;
            anyTrue |= value;
            hasValue = true;
        }
        else hasError = true;
    }

    void accumulateValue(CollationSource sourceRef, Cell value)
    {
        // Text and other kinds are skipped without affecting the result; inputs true and false
        // give false for AND and true for OR.
        if (value.isBool() || value.isNumber())
        {
            boolean b = value.asBoolean();
            allTrue &= b;
            anyTrue |= b;
            hasValue = true;
        }
        else
        if (value.isError()) hasError = true;
    }

    void writeResult(CellRange target)
    {
        if (!hasValue || hasError) target.setError((short) 3); else target.setBoolean(useAnd ? allTrue : anyTrue);
    }
}
