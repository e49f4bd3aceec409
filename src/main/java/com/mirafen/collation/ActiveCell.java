package com.mirafen.collation;

/**
 * A number a solver step writes its result into: the function value, or its derivative.
 */
public class ActiveCell {
    public double value;

    public ActiveCell() {
    }
}
