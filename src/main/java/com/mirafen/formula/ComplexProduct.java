/*
 * Multiplies numbers and complex-number texts into one complex product. attach binds the evaluator
 * and the scratch range, then hands the argument span to the evaluator's aggregateCells. Both
 * accumulate hooks multiply into real and imag, keep the first error code, and OR in the bits from
 * each parsed text. writeResult builds a 1x3 row of real, imaginary and bits in the scratch range
 * and lets ComplexText format it into the target.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;

class ComplexProduct extends Accumulator
{
    double real;
    double imag;
    int bits;
    int count;
    short error;
    CellRange scratch = new CellRange(null, null);
    FormulaEvaluator context = null;

    /**
     * Must run before accumulateValue, which parses with the stored context rather than a passed
     * evaluator.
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
        // Starts from the multiplicative identity 1+0i.
        real = 1;
        imag = 0;
        bits = 0;
        count = 0;
        error = 0;
    }

    void accumulateCell(FormulaEvaluator evaluator, CellRange subject)
    {
        if (subject.isNumber())
        {
            // A plain number scales both parts, as a complex number with zero imaginary part
            // would.
            real *= subject.value;
            imag *= subject.value;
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

            // The temporary keeps the old real part for the imag update: (1+2i)(3+4i) gives real
            // 3-8=-5 and imag 4+6=10.
            double v = real * cells[0].value - imag * cells[1].value;
            imag = real * cells[1].value + imag * cells[0].value;
            real = v;

            // The third parsed cell carries flag bits; OR-ing keeps every flag seen across inputs.
            bits |= (int)cells[2].value;
            ++count;
        }
        else
        if (subject.isError())
        {
            // Only the first error seen is kept; any value that is not a number, text or error
            // also sets error 6 if none is stored.
            if (error == 0) error = (short)(int)subject.value;
        }
        else
            if (error == 0) error = 6;
    }

    /**
     * Same rules as accumulateCell, for values already converted to collation cells.
     */
    void accumulateValue(CollationSource sourceRef, Cell value)
    {
        if (value.isNumber())
        {
            real *= value.value;
            imag *= value.value;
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

            double v = real * cells[0].value - imag * cells[1].value;
            imag = real * cells[1].value + imag * cells[0].value;
            real = v;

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
            // An error already in the target is left alone; otherwise a stored error wins, and a
            // truncated context yields the text "0".
            if (error != 0) target.setError(error);
            else if (target.context.truncated) target.setText("0");
            else
            {
                // The parse scratch is reused as a 1x3 output row, which overwrites the last
                // parsed row.
                Cell[] cells = scratch.setValueAt(1, 3).getRow(0);
                cells[0].setResult(real);
                cells[1].setResult(imag);
                cells[2].setBits(bits);

                ComplexText.write(target, scratch, context);
            }
        }
    }
}
