package com.mirafen.formula;

/**
 * Value of the least-squares line at a given point. The arguments are the point, the known
 * first values and the known second values; the result replaces the point.
 */
class ForecastFunction extends LinearFit
{
    @Override
    public void evaluate(FormulaEvaluator evaluator, CellRange[] args, int offset)
    {
        CellRange point = args[offset];
        if (!point.evaluateInto(evaluator))
            return;
        double x = point.value;
        super.evaluate(evaluator, args, offset + 1);
        if (firstArg.isError())
            point.copyFrom(firstArg);
        else
            point.setResult(intercept + slope * x);
    }
}
