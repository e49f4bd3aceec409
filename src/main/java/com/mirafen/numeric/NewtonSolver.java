/*
 * Newton iteration on top of BracketSolver: each step evaluates f, records the sample in the
 * bracket, takes a numerical slope with differentiate and moves to x - 1.000001·y/slope. stepSize
 * sets that slope step to a millionth of |x|, or near zero a millionth of the bracket width or
 * bound range. The loop ends on an exact zero, a stalled or relatively tiny step, a failed
 * evaluation, a zero slope, or after 150 steps.
 */
package com.mirafen.numeric;

import com.mirafen.collation.ActiveCell;

public abstract class NewtonSolver extends com.mirafen.numeric.BracketSolver
{
    private ActiveCell workspace = new ActiveCell();

    @Override
    protected double stepSize (double x)
    {
        // Example: x = 0.5 gives 5e-7; x = 0 with no bracket and bounds ±1e10 gives 2e4.
        if (Math.abs (x) < 1.E-4D)
        {
            if (hasNegative && hasPositive)
            {
                return Math.abs (positiveX - negativeX) / 1000000;
            }
            return (upperBound - lowerBound) / 1000000;
        }
        return Math.abs (x) / 1000000;
    }

    protected final boolean solveNewton (double x0)
    {
        double x = x0;
        // Half the base tolerance, since the test below divides the step by the sum of both
        // magnitudes.
        double tolerance = this.tolerance / 2;
        boolean outOfBoundsLower = false;
        boolean outOfBoundsUpper = false;
        int n = 150;
        int i = 0;
        for (;;)
        {
            if (i >= n)
            {
                break;
            }
            if (x < lowerBound || x > upperBound)
            {
                return false;
            }
            boolean ok = evaluate (x, workspace);
            if ( ! ok)
            {
                return ok;
            }
            double y = workspace.value;
            {
                // record the sample; an exact zero is the root
                if (updateBracket (x, y))
                {
                    return true;
                }
            }
            boolean ok1 = differentiate (x, workspace);
            if ( ! ok1)
            {
                return ok1;
            }
            double dydx = workspace.value;
            if (dydx == 0.0D)
            {
                return false;
            }
            double nextX = x - 1.000001D * y / dydx;
            if (nextX == x)
            {
                root = x;
                return true;
            }
            // Relative step: moving 1e-12 near x = 1 gives about 5e-13, below the default half
            // tolerance of 5e-11.
            double range = Math.abs (nextX - x) / (Math.abs (x) + Math.abs (nextX));
            x = nextX;

            if (range < tolerance)
            {
                root = x;
                return true;
            }
            // The first overshoot below clamps to lowerBound and later ones jump to upperBound;
            // overshoots above mirror this.
            if (x < lowerBound)
            {
                if (outOfBoundsLower)
                {
                    x = upperBound;
                }
                else
                x = lowerBound;
                outOfBoundsLower = true;
            }
            else
            if (x > upperBound)
            {
                if (outOfBoundsUpper)
                {
                    x = lowerBound;
                }
                else
                x = upperBound;
                outOfBoundsUpper = true;
            }
            i++;
        }
        return false;
    }

}
