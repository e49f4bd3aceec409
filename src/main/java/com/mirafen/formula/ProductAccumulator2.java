/*
 * Multiplies each accepted value into a running product that reset starts at 1.0, and writes 0.0
 * rather than 1.0 when nothing was accepted.
 */
package com.mirafen.formula;

final class ProductAccumulator2 extends Accumulator2 {


    boolean hasValue;
    double product;

    @Override
    void reset() {
        hasValue = false;
        product = 1.0;
    }

    @Override
    void accept(double value) {
        product *= value;
        hasValue = true;
    }

    @Override
    void writeResult(CellRange result) {
        result.setNumber(hasValue ? product : 0.0);
    }
}
