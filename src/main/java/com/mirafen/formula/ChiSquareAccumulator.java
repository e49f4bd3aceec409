/*
 * Sums (actual − expected)² / expected over the pairs passed to accumulate after reset; a pair
 * with zero expected adds nothing and sets zeroFlag to 2 the first time.
 */
package com.mirafen.formula;

class ChiSquareAccumulator extends PairwiseFunction
{
	double chiSum;
	short zeroFlag;
	
    @Override
    void reset()
    {
        chiSum = 0;
        zeroFlag = 0;
    }

    @Override
    void accumulate(double actual, double expected)
    {
        if (expected == 0)
        {
            if (this.zeroFlag == 0)
                this.zeroFlag = 2;
        }
        else
        {
            double d = (actual - expected);
            this.chiSum += d * d / expected;
        }
    }

    @Override
    void writeResult(CellRange result)
    {
    }    
}
