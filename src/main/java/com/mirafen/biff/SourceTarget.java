package com.mirafen.biff;

/**
 * The compiled formula a CellSource holds (formula.FormulaCell).
 */
public interface SourceTarget
{
    /**
     * Whether the formula refers through the engine's shared link tables, so that it must be
     * re-resolved when the engine state is copied.
     */
    boolean isTracked();
}
