/*
 * Adds numbers and complex-number texts into one complex sum. attach binds the evaluator and the
 * scratch range, then gives the argument span to aggregateCells. The accumulate hooks add real and
 * imaginary parts, keep the first error code and OR together the bits from each parsed text.
 * writeResult writes a 1x3 row of real, imaginary and bits through ComplexText into the target.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

class ComplexSum extends Accumulator
{
    double total;
    double imagTotal;
    int bits;
    int count;
    short error;
    CellRange scratch = new CellRange(null, null);
    FormulaEvaluator context = null;

    /**
     * Must precede accumulateValue, whose parse uses the stored context.
     */
    void attach(FormulaEvaluator evaluator, int start, int end)
    {
        context = evaluator;
        scratch.context = evaluator;
        scratch.owner = evaluator.context.owner;
        evaluator.aggregateCells(this, start, end, false);
    }

    void reset()
    {
        // Starts from 0+0i.
        total = 0;
        imagTotal = 0;
        bits = 0;
        count = 0;
        error = 0;
    }

    void accumulateCell(FormulaEvaluator evaluator, CellRange subject)
    {
        if (subject.isNumber())
        {
            // A plain number adds only to the real part: 3 and the text 1+2i sum to 4+2i.
            total += subject.value;
            ++count;
        }
        else
        if (subject.isText())
        {
            if (!ComplexText.parse(evaluator, subject, scratch))
            {
                // Unparsable text records error 6 unless an earlier error was kept, and it is not
                // counted.
                if (error == 0) error = 6;
                return;
            }
            Cell[] cells = scratch.cells.getRow(0);

            total += cells[0].value;
            imagTotal += cells[1].value;

            bits |= (int)cells[2].value;
            ++count;
        }
        else
        if (subject.isError())
        {
            // Keeps only the first error; any other kind of value sets error 6 if none is stored.
            if (error == 0) error = (short)(int)subject.value;
        }
        else
            if (error == 0) error = 6;
    }

    void accumulateValue(CollationSource sourceRef, Cell value)
    {
        // Same rules as accumulateCell, for values already converted to collation cells.
        if (value.isNumber())
        {
            total += value.value;
            ++count;
        }
        else
        if (value.isText())
        {
            if (!ComplexText.parse(context, value, scratch))
            {
                if (error == 0) error = 6;
                return;
            }
            Cell[] cells = scratch.cells.getRow(0);

            total += cells[0].value;
            imagTotal += cells[1].value;

            bits |= (int)cells[2].value;
            ++count;
        }
        else
        if (value.isError())
        {
            if (error == 0) error = (short)(int)value.value;
        }
        else
            if (error == 0) error = 6;
    }

    void writeResult(CellRange target)
    {
        if (!target.isError())
        {
            // An error already in the target is kept; otherwise a stored error is written, and
            // there is no truncated-context case here.
            if (error != 0) target.setError(error);
            else
            {
                // Reuses the parse scratch as a 1x3 row for real, imaginary and bits before
                // formatting.
                Cell[] cells = scratch.setValueAt(1, 3).getRow(0);
                cells[0].setResult(total);
                cells[1].setResult(imagTotal);
                cells[2].setBits(bits);

                ComplexText.write(target, scratch, context);
            }
        }
    }
}
