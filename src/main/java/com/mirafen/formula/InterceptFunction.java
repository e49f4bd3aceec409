package com.mirafen.formula;

/**
 * Point where the least-squares line of the first values on the second crosses zero: for x 1,2,3
 * and y 3,5,7 the slope is 2 and the intercept 1.
 */
class InterceptFunction extends LinearFit
{
    @Override
    public void evaluate(FormulaEvaluator evaluator, CellRange[] args, int offset)
    {
        super.evaluate(evaluator, args, offset);
        if (!firstArg.isError())
            firstArg.setResult(intercept);
    }
}
