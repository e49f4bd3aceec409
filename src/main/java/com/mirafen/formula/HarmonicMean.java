/*
 * Computes the harmonic mean n / Σ(1/x) of the values the evaluator collects, failing with error 6
 * on any value not above zero.
 */
package com.mirafen.formula;

class HarmonicMean extends Accumulator2
{
    int count;
    double sumOfReciprocals;
    short error;

    public void evaluate(FormulaEvaluator evaluator, CellRange[] arguments, int start, int end)
    {
        evaluator.collectCells(this, end, start);
    }

    void reset()
    {
        sumOfReciprocals = 0;
        count = 0;
        error = 0;
    }

    void accept(double value)
    {
        if (error == 0)
        {
            // After an error, later values are ignored; for 1, 2 and 4 the reciprocals sum to 1.75
            // and the result is 3/1.75 ≈ 1.714.
            if (value <= 0) error = 6; else sumOfReciprocals += 1.0 / value;
            ++count;
        }
    }

    void writeResult(CellRange target)
    {
        if (count > 0 && error == 0) target.setResult(1 / (sumOfReciprocals / count)); else
        if (error == 0) target.setError(error); else
            target.setError(error);
    }

}
