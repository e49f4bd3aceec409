package com.mirafen.formula;

/**
 * Standard error of the first values predicted from the second by the least-squares line:
 * sqrt((Syy - Sxy * Sxy / Sxx) / (n (n - 2))) with Sxx = n Σx² - (Σx)², Syy = n Σy² - (Σy)² and
 * Sxy = n Σxy - Σx Σy.
 */
class SteyxFunction extends PairwiseFunction
{
    double sumX;
    double sumY;
    double sumXX;
    double sumYY;
    double sumXY;

    @Override
    void reset()
    {
        sumX = sumY = sumXX = sumYY = sumXY = 0;
    }

    @Override
    void accumulate(double y, double x)
    {
        sumX += x;
        sumY += y;
        sumXX += x * x;
        sumYY += y * y;
        sumXY += x * y;
    }

    @Override
    void writeResult(CellRange target)
    {
        if (target.isError())
            return;
        double sxx = count * sumXX - sumX * sumX;
        // Three pairs are needed, and the second values must not all be equal.
        if (count < 3 || sxx == 0)
        {
            target.setError((short) 2);
            return;
        }
        double syy = count * sumYY - sumY * sumY;
        double sxy = count * sumXY - sumX * sumY;
        double residual = (syy - sxy * sxy / sxx) / ((double) count * (count - 2));
        target.setResult(Math.sqrt(residual < 0 ? 0 : residual));
    }
}
