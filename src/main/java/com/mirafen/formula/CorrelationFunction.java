/*
 * Computes the Pearson correlation of the number pairs that PairwiseFunction passes to accumulate.
 * It keeps running sums of x, y, their squares and their product, and takes the pair count from
 * the base class.
 */
package com.mirafen.formula;

class CorrelationFunction extends PairwiseFunction
{
    double sumY;
    double sumX;
    double sumYY;
    double sumXX;
    double sumXY;

    @Override
    void reset()
    {
        this.sumY = 0;
        this.sumX = 0;
        this.sumYY = 0;
        this.sumXX = 0;
        this.sumXY = 0;
    }

    @Override
    void accumulate(double x, double y)
    {
        this.sumY += y;
        this.sumX += x;
        
        this.sumYY += y * y;
        this.sumXX += x * x;
        
        this.sumXY += x * y;

    }

    @Override
    void writeResult(CellRange cell)
    {
        // A target that already holds an error is left unchanged.
        if( !cell.isError() )
        {
            // Error 2 covers no pairs and zero spread in either series. For example, n=2 and
            // x=(3,3) gives 2·18−36=0.
            if( this.count <= 0 || (this.count * this.sumYY - this.sumY * this.sumY) * (this.count * this.sumXX - this.sumX * this.sumX) <= 0 )
            {
                cell.setError((short) 2);
            }
            else
            {
                // r = (nΣxy − ΣxΣy) / sqrt((nΣy² − (Σy)²)(nΣx² − (Σx)²)).
                cell.setNumber((this.count * this.sumXY - this.sumY * this.sumX) /
                                    Math.sqrt((this.count * this.sumYY - this.sumY * this.sumY) * (this.count * this.sumXX - this.sumX * this.sumX))
                                );
            }
        }
    }
}
