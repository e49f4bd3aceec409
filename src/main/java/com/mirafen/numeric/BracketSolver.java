/*
 * Base for one-variable root finders whose subclasses supply evaluate, which writes f(x) into a
 * cell and returns false on failure. Each sample passed to updateBracket is kept as the best
 * positive or best negative point. Once both sides are known, a sign change brackets the root and
 * new samples may only narrow it. differentiate builds a central-difference slope from two
 * evaluate calls, using the step from stepSize, which a subclass overrides. reset clears both
 * sides and restores bounds of ±1e10 and a tolerance of 1e-10, so calling it before a solve starts
 * from an empty bracket.
 */
package com.mirafen.numeric;

import com.mirafen.collation.ActiveCell;

// Root finder base: keeps the closest sample seen on the positive and on the negative side.
public abstract class BracketSolver
{
    protected double lowerBound;

    protected double upperBound;

    protected double tolerance;

    protected boolean hasPositive;

    protected double positiveX;

    protected double positiveY;

    protected boolean hasNegative;

    protected double negativeX;

    protected double negativeY;

    protected double root;

    /**
     * Scratch cell shared by both evaluate calls in differentiate.
     */
    private ActiveCell workspace = new ActiveCell();

    // Returns true when y is exactly zero, x then being the root.
    protected boolean updateBracket (double x, double y)
    {
        if (y > 0)
        {
            if (hasPositive)
            {
                if (hasNegative)
                {
                    // A new positive sample replaces the kept one only if it lies closer to the
                    // negative x, narrowing the bracket; e.g. negative at 0, positive at 4, new
                    // positive at 3 replaces it.
                    if (Math.abs (x - negativeX) < Math.abs (positiveX - negativeX))
                    {
                        positiveX = x;
                        positiveY = y;
                    }

                }
                else if (y < positiveY)
                {
                    positiveX = x;
                    positiveY = y;
                }

            }
            else
            {
                positiveX = x;
                positiveY = y;
                hasPositive = true;
            }
            return false;
        }
        if (y < 0)
        {
            if (hasNegative)
            {
                if (hasPositive)
                {
                    if (Math.abs (x - positiveX) < Math.abs (positiveX - negativeX))
                    {
                        negativeX = x;
                        negativeY = y;
                    }

                }
                else if (- y < - negativeY)
                {
                    negativeX = x;
                    negativeY = y;
                }

            }
            else
            {
                negativeX = x;
                negativeY = y;
                hasNegative = true;
            }
            return false;
        }
        root = x;
        return true;
    }

    // Subclasses supply the step used for the numerical derivative.
    protected double stepSize (double x)
    {
        assert false;
        return java.lang.Double.NaN;
    }

    protected boolean differentiate (double x, ActiveCell cell)
    {
        // A step that crosses a bound collapses to x itself, making the difference one-sided; e.g.
        // x=1, dx=1e-6 gives (f(1.000001)-f(0.999999))/2e-6.
        double dx = stepSize (x);
        double last = x - dx;
        if (last < lowerBound)
        {
            last = x;
        }
        double current = x + dx;
        if (current > upperBound)
        {
            current = x;
        }
        // Both sides collapsed, so no slope can be formed.
        if (last == current)
        {
            return false;
        }
        boolean ok = evaluate (last, workspace);
        if ( ! ok)
        {
            return ok;
        }
        // y0 is copied out before the second evaluate overwrites the shared workspace.
        double y0 = workspace.value;
        boolean ok1 = evaluate (current, workspace);
        if ( ! ok1)
        {
            return ok1;
        }
        cell.value = (workspace.value - y0) / (current - last);
        // An infinite slope is reported as failure even though the value is stored.
        return ! java.lang.Double.isInfinite (cell.value);
    }

    protected abstract boolean evaluate (double x, ActiveCell cell);

    protected void reset ()
    {
        this.hasNegative = false;
        this.hasPositive = false;
        lowerBound = -10000000000.0D;
        upperBound = 10000000000.0D;
        tolerance = 1.E-10D;
    }

}
