package com.mirafen.biff;

/**
 * A compiled formula that stands for a reference: a cell or range, or a defined name.
 */
public interface RefSource extends Formula
{
    /**
     * Writes the bounds of a single-reference formula into the range; false for other formulas.
     */
    boolean applyTo(Range range);

    /**
     * The defined name a formula that is just one name refers to, or null.
     */
    DefinedName getFont();

    /**
     * The sheet a single-reference formula points into, or null.
     */
    Sheet2 getRange();
}
