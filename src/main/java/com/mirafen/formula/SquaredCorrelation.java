/*
 * Squares the correlation coefficient computed by the superclass, giving r², and leaves error
 * results as they are.
 */
package com.mirafen.formula;

class SquaredCorrelation extends CorrelationFunction {
    @Override
    public void evaluate(FormulaEvaluator z, CellRange[] bqs, int i) {
        super.evaluate(z, bqs, i);
        CellRange data = bqs[i];
        if(data.isNumber()) data.value *= data.value;
    }
}
