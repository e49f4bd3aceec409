/*
 * Sums values discounted by powers of 1+eps, dividing the k-th accepted value by (1+eps)^k. sumAt
 * hands this object to the evaluator with writing switched off and returns the sum directly;
 * otherwise writeResult stores the sum in the target.
 */
package com.mirafen.formula;

final class GeometricSumFunction extends Accumulator2
{
    boolean active;
    double factor;
    double scale;
    double sum;

    GeometricSumFunction()
    {
        this.active = true;
    }

    double sumAt(FormulaEvaluator evaluator, CellRange[] args, int start, int count, double eps)
    {
        // Off, so writeResult leaves the target untouched while sumAt reads the sum itself; it is
        // switched back on before returning.
        this.active = false;
        this.factor = 1.0 + eps;

        evaluator.aggregateCells(this, count, start);

        double result = this.sum;
        this.active = true;
        return result;
    }

    @Override
    void reset()
    {
        this.scale = this.factor;
        this.sum = 0.0;
    }

    @Override
    void accept(double value)
    {
        // With eps=0.1 and values 110 then 121: 110/1.1 + 121/1.21 = 100 + 100 = 200.
        this.sum += value / this.scale;
        this.scale *= this.factor;
    }

    @Override
    void writeResult(CellRange target)
    {
        if( this.active )
        {
            target.setNumber(this.sum);
        }
    }
}
