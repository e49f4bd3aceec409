/*
 * Finds the rate at which dated cash flows discount to zero. solve widens an interval around the
 * guess until the discounted sums at its ends differ in sign, then runs the inherited Newton
 * solve, storing root in rate or setting status 6. evaluate divides each flow by (1 + rate) raised
 * to its days after the first date over 365, pairing flows and dates in row-major order. solve
 * stores the blocks that evaluate reads, so it must come first.
 */
package com.mirafen.formula;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;
import com.mirafen.collation.ActiveCell;
import com.mirafen.numeric.NewtonSolver;

class XirrSolver extends NewtonSolver
{
    private ArrayBlock cashFlows;
    private ArrayBlock dates;
    
    public short status;
    
    public double rate;
    
    private static ActiveCell scratch = new ActiveCell(); 

    public boolean solve(ArrayBlock cashFlows, ArrayBlock dates, double guess)
    {
        this.cashFlows = cashFlows;
        this.dates = dates;

        reset();
        
        double step = 1E-2;
        double max = Double.MAX_VALUE - Math.abs(guess);

        // widen the interval around the guess until the sum changes sign
        for (;;)
        {
            // Both bounds are kept at or above -0.99999 so the base 1 + rate stays positive for
            // fractional powers.
            lowerBound = Math.max(guess - step, -0.99999);
            if (evaluate(lowerBound, scratch))
            {
                // test upper limit
                double flowLower = scratch.value;
                upperBound = Math.max(guess + step, -0.99999);

                // A sign change between the bounds means the sum crosses zero between them.
                if (evaluate(upperBound, scratch) && flowLower * scratch.value < 0)
                {           
                    boolean result = solveNewton(guess);
                    
                    if (result)
                        this.rate = root;
                    else
                        status = 6;

                    return result;
                }
            }
            
            step *= 2;
            
            // Past max with no sign change, the search restarts once from guess 0.1, and fails
            // with status 6 when 0.1 was already the guess.
            if (step >= max)
            {
                if (guess == 0.1)
                {
                    status = 6;
                    
                    return false;
                }
                else
                {
                    guess = 0.1;
                    step = 1E-2;
                }
            }
        }
    }

    @Override
    protected boolean evaluate(double rate, ActiveCell holder)
    {
        int cfRows = cashFlows.getRows();
        int cfCols = cashFlows.getCols();

        int dateRows = dates.getRows();
        int dateCols = dates.getCols();
        
        int cfRowIndex = 0;
        int cfColIndex = 0;
        
        int dateRowIndex = 0;
        int dateColIndex = 0;
        
        Cell[] cfRow = cashFlows.rowAt(cfRowIndex);
        Cell[] dateRow = dates.rowAt(dateRowIndex);
        
        int startDate = (int) dateRow[0].value;
        
        double value = 0;
        
        for (;;)
        {
            double result = cfRow[cfColIndex].value;

            int when = ((int) dateRow[dateColIndex].value) - startDate;
            
            if (when < 0)
                return false; // no date may precede the first one

            // Example: 110 paid 365 days after the first date, at rate 0.1, adds 110 / 1.1 = 100.
            value += result / Math.pow(rate + 1, when / 365.0);

            cfColIndex++;
             
            // The sum stops when either block runs out, so the shorter one sets how many pairs
            // count.
            if (cfColIndex >= cfCols)
            {
                cfColIndex = 0;
                cfRowIndex++;

                if (cfRowIndex >= cfRows)
                    break;
                
                cfRow = cashFlows.rowAt(cfRowIndex);
             }

            dateColIndex++;

            if (dateColIndex >= dateCols)
            {
                dateColIndex = 0;
                dateRowIndex++;

                if (dateRowIndex >= dateRows)
                    break;

                dateRow = dates.rowAt(dateRowIndex);
            }
        }
        
        holder.value = value;
        return true;
    }
}
