/*
 * Runs the inherited evaluation, then stores the inherited value into the result through setResult
 * unless the result holds an error.
 */
package com.mirafen.formula;

class RecalcFunction extends BasicFunction
{
    public void evaluate(FormulaEvaluator formulaEvaluator, CellRange[] operand, int numParams)
    {
        super.evaluate(formulaEvaluator, operand, numParams);
        if (!result.isError()) result.setResult(value);
    }

}
