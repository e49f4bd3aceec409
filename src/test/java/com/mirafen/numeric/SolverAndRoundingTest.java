package com.mirafen.numeric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.collation.ActiveCell;

import org.junit.jupiter.api.Test;

class SolverAndRoundingTest
{
    /** x * x - 2, whose positive root the Newton iteration must find from 1. */
    static class SquareRoot extends NewtonSolver
    {
        @Override
        protected boolean evaluate(double x, ActiveCell cell)
        {
            cell.value = x * x - 2;
            return true;
        }

        double solve()
        {
            reset();
            assertTrue(solveNewton(1));
            return root;
        }
    }

    @Test
    void newtonIterationFindsTheRoot()
    {
        assertEquals(Math.sqrt(2), new SquareRoot().solve(), 1e-9);
    }

    @Test
    void roundingFollowsTheSpreadsheetRules()
    {
        // half away from zero on the decimal digits, not on the binary value
        assertEquals(2.68, MathUtil.roundToPlaces(2.675, 2), 0);
        assertEquals(-2.68, MathUtil.roundToPlaces(-2.675, 2), 0);
        // ROUNDUP / ROUNDDOWN
        assertEquals(3.15, MathUtil.roundDecimal(3.141, 2, true), 1e-12);
        assertEquals(3.14, MathUtil.roundDecimal(3.149, 2, false), 1e-12);
        assertEquals(1200, MathUtil.roundDecimal(1234, -2, false), 0);
    }
}
