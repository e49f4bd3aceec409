/*
 * Gathers count, sum and sum of squares; writeResult sets 1 − cdf((u − mean) / (stdDev / √count)),
 * with u the data's mean, mean and stdDev taken from fields, and stdDev recomputed from the data
 * when isSample is false.
 */
package com.mirafen.formula;

class StandardNormalStatistic extends Accumulator2
{
    boolean isSample;
    
    int count;
    double sum;
    double sumOfSquares;
    
    double mean;
    double stdDev;
    
    NormalDistribution normal;
    
    @Override
    void reset()
    {
        count = 0;
        sum = 0;
        sumOfSquares = 0;
    }

    @Override
    void accept(double value)
    {
        sum += value;
        sumOfSquares += value * value;
        count++;
    }

    @Override
    void writeResult(CellRange result)
    {
        if (result.isError())
            return;

        // No data, or a single value when stdDev is recomputed, gives error code 2.
        if (count <= 0 || !isSample && count == 1)
        {
            result.setError((short) 2);
            return;
        }
        
        double u = sum / count;

        if (!isSample)
        {
            stdDev = Math.sqrt((count * sumOfSquares - sum * sum) / ((double) count * (count - 1)));
        }
        
        NormalDistribution dist = this.normal;
        
        result.setNumber(1 - NormalDistribution.cdf((u - mean) / (stdDev / Math.sqrt(count))));
    }
}
