/*
 * Splits values by sign into two sums, dividing each value by a power that grows with its
 * position.
 */
package com.mirafen.formula;

final class ProductAccumulator extends Accumulator2 {
    double negativeSum;
    double positiveSum;
    int count;
    double product;
    double initialValue;
    double factor;
    double scale;

    @Override
    void reset() {
        this.product = this.initialValue;
        this.scale = this.factor;
        this.positiveSum = 0.0D;
        this.negativeSum = 0.0D;
        this.count = 0;
    }

    @Override
    void accept(double value) {
        // The k-th value, counting from 1, is divided by initialValue^k when negative or by
        // factor^k otherwise. Example: initialValue 1.1 and factor 1.2 with values -100 then 50
        // give negativeSum 100 / 1.1 and positiveSum 50 / 1.44.
        if (value < 0.0D) {
            this.negativeSum -= value / this.product;
        } else {
            this.positiveSum += value / this.scale;
        }

        this.product *= this.initialValue;
        this.scale *= this.factor;
        ++this.count;
    }

    @Override
    void writeResult(CellRange result) {
    }
}
